#!/usr/bin/env bash
# Substitui a ICP-Brasil real nos testes: gera uma PKI de teste (AC raiz, AC intermediária,
# certificados e-CPF de usuário, certificado da ACT, LCRs e cópias PKCS#12) com openssl.
# Uso: gerar-pki.sh <pasta de saída> [senha dos .p12, padrão 123456]
set -euo pipefail
OUT=${1:?uso: $0 <pasta de saída> [senha dos .p12]}
SENHA=${2:-123456}
LCR_BASE=http://lcr.teste.local            # nomes, não endereços: o serviço de cache responde por eles
O="/C=BR/O=ICP-Brasil Teste/OU=Testes"
mkdir -p "$OUT"; OUT=$(cd "$OUT" && pwd); cd "$OUT"
rm -rf ca; mkdir -p ca/ac-raiz ca/ac-intermediaria

cat > openssl.cnf <<CNF
[ ca ]
default_ca = ac
[ ac ]
dir = $OUT/ca/\$ENV::AC
database = \$dir/index.txt
serial = \$dir/serial
crlnumber = \$dir/crlnumber
new_certs_dir = \$dir
certificate = $OUT/\$ENV::AC.pem
private_key = $OUT/\$ENV::AC.key
default_md = sha256
default_days = 1825
default_crl_days = 3650
policy = politica
preserve = yes
unique_subject = no
email_in_dn = no
[ politica ]
countryName = optional
organizationName = optional
organizationalUnitName = optional
commonName = supplied
[ req ]
distinguished_name = dn
[ dn ]
[ v3_raiz ]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
certificatePolicies = 2.16.76.1.1.0
[ v3_ac ]
basicConstraints = critical, CA:true, pathlen:0
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
certificatePolicies = 2.16.76.1.1.0
crlDistributionPoints = URI:$LCR_BASE/ac-raiz.crl
[ v3_usuario ]
basicConstraints = critical, CA:false
keyUsage = critical, digitalSignature, nonRepudiation, keyEncipherment
extendedKeyUsage = clientAuth, emailProtection
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
certificatePolicies = 2.16.76.1.2.3.99
crlDistributionPoints = URI:$LCR_BASE/ac-intermediaria.crl
subjectAltName = otherName:2.16.76.1.3.1;OCTETSTRING:\$ENV::ICP_PF, email:\$ENV::EMAIL
[ v3_act ]
basicConstraints = critical, CA:false
keyUsage = critical, digitalSignature, nonRepudiation
extendedKeyUsage = critical, timeStamping
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
certificatePolicies = 2.16.76.1.2.3.99
crlDistributionPoints = URI:$LCR_BASE/ac-intermediaria.crl
CNF
export OPENSSL_CONF=$OUT/openssl.cnf AC=ac-raiz ICP_PF=- EMAIL=-
for ac in ac-raiz ac-intermediaria; do
  touch ca/$ac/index.txt; echo 1000 > ca/$ac/serial; echo 01 > ca/$ac/crlnumber
done
chave() { openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1.key" 2>/dev/null; }
# emite <ac emissora> <nome> <subject> <extensões> [opções extras do openssl ca]
emite() {
  local ac=$1 nome=$2 subj=$3 ext=$4; shift 4
  chave "$nome"
  openssl req -new -key "$nome.key" -subj "$subj" -out "ca/$nome.csr"
  AC=$ac openssl ca -batch -notext -extensions "$ext" -in "ca/$nome.csr" -out "$nome.pem" "$@" 2>/dev/null
}
# e-CPF: nascimento(ddMMaaaa) CPF(11) NIS(11) RG(15) órgão expedidor + UF
usuario() {
  ICP_PF="01011980$3${4:-12345678901}000000MG1234567SSPMG" EMAIL="$2@teste.local" \
    emite ac-intermediaria "$1" "$O/OU=Pessoa Fisica A3/CN=$5:$3" v3_usuario "${@:6}"
}

chave ac-raiz
AC=ac-raiz openssl req -new -x509 -key ac-raiz.key -subj "$O/CN=AC Raiz Teste" -days 3650 -sha256 \
  -extensions v3_raiz -set_serial 1 -out ac-raiz.pem
emite ac-raiz ac-intermediaria "$O/CN=AC Intermediaria Teste" v3_ac -days 3000
usuario usuario    fulano   12345678909 12345678901 "FULANO DE TAL"
usuario revogado   revogado 12345678909 12345678902 "FULANO REVOGADO"
usuario expirado   expirado 12345678909 12345678903 "FULANO EXPIRADO" -startdate 20200101000000Z -enddate 20210101000000Z
usuario outro-cpf  beltrano 11144477735 12345678904 "BELTRANO DA SILVA"
emite ac-intermediaria act "$O/CN=ACT Teste" v3_act
AC=ac-intermediaria openssl ca -batch -revoke revogado.pem -crl_reason keyCompromise 2>/dev/null

for ac in ac-raiz ac-intermediaria; do
  AC=$ac openssl ca -batch -gencrl -out "ca/$ac.crl.pem" 2>/dev/null
  openssl crl -in "ca/$ac.crl.pem" -outform DER -out "$ac.crl"
done
cat ac-intermediaria.pem ac-raiz.pem > cadeia.pem
for u in usuario revogado expirado outro-cpf; do
  openssl pkcs12 -export -inkey "$u.key" -in "$u.pem" -certfile cadeia.pem -name "$u" \
    -passout "pass:$SENHA" -out "$u.p12"
done

echo "PKI de teste em $OUT (senha dos .p12: $SENHA)"
for c in ac-raiz ac-intermediaria usuario revogado expirado outro-cpf act; do
  printf '  %-22s %s | %s\n' "$c.pem" "$(openssl x509 -in $c.pem -noout -subject -nameopt RFC2253 | cut -d= -f2-)" \
    "$(openssl x509 -in $c.pem -noout -enddate | cut -d= -f2)"
done
for ac in ac-raiz ac-intermediaria; do
  echo "  $ac.crl (DER) = $LCR_BASE/$ac.crl, revogados: $(openssl crl -inform DER -in $ac.crl -noout -text | grep -c 'Serial Number' || true)"
done
