/*
 * Adds runtime add and remove of trusted certificates to the JKS-based manager, wraps certificates
 * as Trt3Certificado, and guards the inherited trustlist with the write side of the inherited
 * lock.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.trust.JksGerenciadorCertificadosConfiaveis;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class Trt3GerenciadorCertificadosConfiaveis extends JksGerenciadorCertificadosConfiaveis
{
    protected Certificado createCertificado(Certificate certificate)
    {
        return new Trt3Certificado((X509Certificate) certificate);
    }

    public void addCertificado(Certificado certificado)
    {
        trustlistLock.writeLock().lock();
        try {
            // The contains check and the add happen under one write lock, so concurrent calls
            // cannot both add the same certificate; a duplicate, judged by equals, is ignored.
            if (!trustlist.contains(certificado)) {
                trustlist.add(certificado);
            }
        } finally {
            trustlistLock.writeLock().unlock();
        }
    }

    public void removeCertificado(Certificado certificado)
    {
        trustlistLock.writeLock().lock();
        try {
            trustlist.remove(certificado);
        } finally {
            trustlistLock.writeLock().unlock();
        }
    }
}
