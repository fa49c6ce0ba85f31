#!/usr/bin/env python3
# Stand-in da extensão do navegador: inicia um host nativo, envia-lhe requisições JSON
# enquadradas como o native messaging (4 bytes little-endian de tamanho + JSON UTF-8)
# e imprime as respostas decodificadas, uma por linha.
#
# Uso: extensao.py [--timeout S] -- <comando do host...>  < requisicoes
# Cada linha da entrada é uma requisição {"id":…,"action":…,"request":…}; espera-se a
# resposta de mesmo requestId antes da próxima. "#pausa N" apenas escuta por N segundos.
# Ao fim, fecha o stdin do host (como o navegador ao desconectar) e espera o fim do processo.
import json, queue, struct, subprocess, sys, threading, time

args = sys.argv[1:]
timeout = 60.0
if args[:1] == ['--timeout']:
    timeout, args = float(args[1]), args[2:]
if args[:1] == ['--']:
    args = args[1:]

host = subprocess.Popen(args, stdin=subprocess.PIPE, stdout=subprocess.PIPE)
respostas = queue.Queue()


def ler():
    while True:
        cabecalho = host.stdout.read(4)
        if len(cabecalho) < 4:
            respostas.put(None)
            return
        corpo = host.stdout.read(struct.unpack('<I', cabecalho)[0])
        respostas.put(json.loads(corpo.decode('utf-8')))


threading.Thread(target=ler, daemon=True).start()


def escutar(ate, request_id=None):
    while True:
        restante = ate - time.time()
        if restante <= 0:
            return False
        try:
            resposta = respostas.get(timeout=restante)
        except queue.Empty:
            return False
        if resposta is None:
            return True
        print(json.dumps(resposta, ensure_ascii=False), flush=True)
        if request_id is not None and resposta.get('requestId') == request_id:
            return True


for linha in sys.stdin:
    linha = linha.strip()
    if not linha:
        continue
    if linha.startswith('#pausa'):
        escutar(time.time() + float(linha.split()[1]))
        continue
    requisicao = json.loads(linha)
    dados = json.dumps(requisicao, ensure_ascii=False).encode('utf-8')
    host.stdin.write(struct.pack('<I', len(dados)) + dados)
    host.stdin.flush()
    if not escutar(time.time() + timeout, requisicao.get('id')):
        print('sem resposta para ' + str(requisicao.get('id')), file=sys.stderr)

host.stdin.close()
escutar(time.time() + timeout)
try:
    codigo = host.wait(timeout=timeout)
except subprocess.TimeoutExpired:
    host.kill()
    codigo = 'morto após ' + str(timeout) + ' s'
print('host terminou: ' + str(codigo), file=sys.stderr)
