#!/usr/bin/env bash
# Stand-in do ERP: monta a pasta R_<guid> que o ERP deixaria para o servico (codigo, nomeArquivo,
# R0011.jrxml, o subrelatorio R0011_01.jrxml, logo.png e dados.json ou dados.xml), a partir do
# exemplo em stubs/relatorios. A pasta base e /tmp (a do servico no Linux) ou PASTA_TRABALHO.
# Uso: stubs/preparar-relatorio.sh <guid> [json|xml]
set -euo pipefail
guid=${1:?"uso: $0 <guid> [json|xml]"}
formato=${2:-json}
case "$formato" in json|xml) ;; *) echo "formato de dados invalido: $formato (json ou xml)" >&2; exit 2;; esac

origem="$(cd "$(dirname "$0")/relatorios" && pwd)"
destino="${PASTA_TRABALHO:-/tmp}/R_$guid"
rm -rf "$destino"
mkdir -p "$destino"
cp "$origem/R0011.jrxml" "$origem/R0011_01.jrxml" "$origem/logo.png" "$destino/"
cp "$origem/xmls-exemplo/R0011/R0011.$formato" "$destino/dados.$formato"
printf 'R0011\n' > "$destino/codigo"
printf 'Entregas por cliente\n' > "$destino/nomeArquivo"
echo "$destino"
