#!/bin/sh
# Stand-in do host de atualização do getdown (o servidor de onde o getdown baixa a versão nova dos
# hosts, conferindo cada arquivo pelos digests): monta a pasta que um servidor de arquivos simples
# serve por HTTP em loopback. O getdown.txt instalado tem
# appbase = http://127.0.0.1:18080/native/ (propriedade getdown.appbase do módulo installer), logo a
# raiz servida é PASTA e os arquivos ficam em PASTA/native: getdown.txt, os jars dos dois hosts,
# lib/*.jar e digest.txt/digest2.txt, feitos pelo Digester do próprio getdown (getdown-core 1.8.2).
#
# Uso: preparar.sh [PASTA]          copia do build do instalador (mvn -pl installer -am package) e
#                                   gera os digests; PASTA padrão: stubs/update-host/target/site
#      preparar.sh --digest PASTA   só refaz os digests (depois de trocar arquivos em PASTA/native)
set -e
raiz=$(cd "$(dirname "$0")/../.." && pwd)
origem="$raiz/installer/target/classes/files/assinador"
digester="$raiz/installer/target/getdown-core-1.8.2.jar"

if [ "$1" = "--digest" ]; then
    pasta="$2"
else
    pasta="${1:-$raiz/stubs/update-host/target/site}"
    rm -rf "$pasta/native"
    mkdir -p "$pasta/native/lib"
    cp "$origem/getdown.txt" "$origem"/*.jar "$pasta/native/"
    # lib.zip é plano: seus jars vão direto para lib/, como no descompactarLib do instalador
    (cd "$pasta/native/lib" && jar xf "$origem/lib.zip")
fi
java -cp "$digester" com.threerings.getdown.tools.Digester "$pasta/native"
