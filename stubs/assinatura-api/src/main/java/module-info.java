// Substitui a biblioteca de API de assinatura digital (módulo ausente do projeto).
module br.jus.trt3.bibliotecas.assinaturadigital.api
{
	// 001 importa commons-logging sem declará-lo: chega por aqui.
	requires transitive org.apache.commons.logging;
	requires org.bouncycastle.provider;
	requires org.bouncycastle.pkix;
	// Os pacotes ASN.1 de CMS/TSP/CMP do Bouncy Castle 1.70 ficam em org.bouncycastle.util, que o bcpkix não
	// repassa: quem usa esta API (001) os lê por aqui.
	requires transitive org.bouncycastle.util;
	// KeyStorePKCS11 lê o token sem login pelo wrapper PKCS#11 (exportado na compilação e no manifesto do jar executável).
	requires jdk.crypto.cryptoki;

	exports br.jus.trt3.assinatura.api;
	exports br.jus.trt3.assinatura.api.cadeia;
	exports br.jus.trt3.assinatura.api.keystore;
	exports br.jus.trt3.assinatura.api.keystore.pkcs11;
	exports br.jus.trt3.assinatura.api.lcr;
	exports br.jus.trt3.assinatura.api.protocolizadora;
	exports br.jus.trt3.assinatura.api.trust;
	exports br.jus.trt3.assinatura.api.util;
}
