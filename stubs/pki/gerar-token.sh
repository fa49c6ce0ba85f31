#!/usr/bin/env bash
# Substitui o token PKCS#11 (A3) do usuário: cria um token SoftHSM2 e importa nele, com keytool e o
# provedor SunPKCS11, as chaves e certificados (com a cadeia) da PKI feita por gerar-pki.sh.
# Uso: gerar-token.sh <pasta do token> <pasta da PKI> [PIN, padrão 1234] [senha dos .p12, padrão 123456]
# Depois, quem usar o token precisa de SOFTHSM2_CONF=<pasta do token>/softhsm2.conf no ambiente.
set -euo pipefail
DIR=${1:?uso: $0 <pasta do token> <pasta da PKI> [PIN] [senha dos .p12]}
PKI=$(cd "${2:?falta a pasta da PKI}" && pwd)
PIN=${3:-1234}; SENHA=${4:-123456}; ROTULO=teste
LIB=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$DIR"; DIR=$(cd "$DIR" && pwd)
rm -rf "$DIR/tokens"; mkdir -p "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$DIR" > "$DIR/softhsm2.conf"
export SOFTHSM2_CONF=$DIR/softhsm2.conf
softhsm2-util --init-token --free --label "$ROTULO" --pin "$PIN" --so-pin 12345678 >/dev/null
printf 'name = SoftHSM\nlibrary = %s\nslotListIndex = 0\n' "$LIB" > "$DIR/pkcs11.cfg"
P11=(-storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$DIR/pkcs11.cfg" -storepass "$PIN")
for u in usuario revogado expirado outro-cpf; do
  saida=$(keytool -importkeystore -noprompt -srckeystore "$PKI/$u.p12" -srcstoretype PKCS12 -srcstorepass "$SENHA" \
    -srcalias "$u" -destalias "$u" -destkeystore NONE -deststoretype PKCS11 \
    -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$DIR/pkcs11.cfg" -deststorepass "$PIN" 2>&1) || { echo "$saida" >&2; exit 1; }
done
echo "Token SoftHSM2 '$ROTULO' (PIN $PIN) em $DIR; biblioteca $LIB"
echo "  export SOFTHSM2_CONF=$DIR/softhsm2.conf   # config SunPKCS11: $DIR/pkcs11.cfg"
keytool -list "${P11[@]}" -keystore NONE | grep -i entry
