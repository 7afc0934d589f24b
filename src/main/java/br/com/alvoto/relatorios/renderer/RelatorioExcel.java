/*
 * Builds an .xlsx workbook from the report's record data. Records come from an XML file when the
 * path ends in .xml, and from the JSON loader otherwise. Their keys become the header row, and
 * each record fills one row below it. Cell types follow the Java value, and an optional progress
 * tracker receives one update per written row. The workbook is written to the output path only
 * after every row has been built.
 */
package br.com.alvoto.relatorios.renderer;

import br.com.alvoto.relatorios.progress.RenderProgressTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gera a planilha .xlsx a partir do arquivo de dados do relatorio (nao do layout): uma aba com o
 * nome do relatorio, uma linha de cabecalho com os nomes dos campos e uma linha por registro.
 */
final class RelatorioExcel {

    /**
     * Only children of the document root with this tag are read as records; other siblings are
     * skipped.
     */
    private static final String TAG_REGISTRO_XML = "dados";
    /**
     * Texto numerico do XML vira celula numerica; codigos com zero a esquerda ("0012") ficam texto.
     */
    private static final Pattern PADRAO_NUMERO = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?");

    private RelatorioExcel() {
    }

    /**
     * The extension check is case-sensitive, so a path ending in ".XML" goes to the JSON loader.
     */
    static void gerarArquivoExcel(String arquivoDados, String arquivoSaida, String nomeRelatorio, RenderProgressTracker progressTracker) throws Exception {
        List<Map<String, Object>> registros = arquivoDados.endsWith(".xml")
                ? lerRegistrosXml(new File(arquivoDados))
                : OptimizedJsonDataLoader.carregar(new File(arquivoDados)).registros();

        // As colunas seguem a ordem em que cada campo aparece pela primeira vez.
        Set<String> colunas = new LinkedHashSet<>();
        // A key that is missing from early records still gets a column: records {a,b} then {b,c}
        // yield the columns a, b, c. A record that lacks a column gets a blank cell there.
        registros.forEach(registro -> colunas.addAll(registro.keySet()));

        // Opening the FileOutputStream creates or truncates the target file at once. The resources
        // close in reverse order, after workbook.write has run.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream saida = new FileOutputStream(arquivoSaida)) {
            // createSafeSheetName replaces characters that sheet names may not contain and
            // shortens long names, so any report name yields a valid tab.
            Sheet aba = workbook.createSheet(WorkbookUtil.createSafeSheetName(nomeRelatorio));
            Row cabecalho = aba.createRow(0);
            int indiceColuna = 0;
            for (String coluna : colunas) {
                cabecalho.createCell(indiceColuna++).setCellValue(coluna);
            }

            // Record i goes to row i+1 because row 0 is the header. With no records, only the
            // header row is created.
            for (int i = 0; i < registros.size(); i++) {
                Row linha = aba.createRow(i + 1);
                indiceColuna = 0;
                for (String coluna : colunas) {
                    preencherCelula(linha.createCell(indiceColuna++), registros.get(i).get(coluna));
                }
                // Progress counts the rows written so far, e.g. the last of 60 records reports 60
                // of 60.
                if (progressTracker != null) {
                    progressTracker.atualizarProgresso("exportacao_xlsx", "Exportacao XLSX",
                            "Gravando linha " + (i + 1) + " de " + registros.size(), i + 1, registros.size());
                }
            }
            workbook.write(saida);
        }
    }

    private static void preencherCelula(Cell celula, Object valor) {
        // Any Number is stored as a double, a Boolean as a boolean cell and any other value as its
        // text. A null value leaves the cell that was already created blank.
        if (valor instanceof Number numero) {
            celula.setCellValue(numero.doubleValue());
        } else if (valor instanceof Boolean booleano) {
            celula.setCellValue(booleano);
        } else if (valor != null) {
            celula.setCellValue(valor.toString());
        }
    }

    /**
     * Cada elemento /root/dados e um registro; seus elementos filhos sao as colunas.
     */
    private static List<Map<String, Object>> lerRegistrosXml(File arquivoXml) throws Exception {
        List<Map<String, Object>> registros = new ArrayList<>();
        NodeList nos = JRXmlUtils.parse(arquivoXml).getDocumentElement().getChildNodes();
        for (int i = 0; i < nos.getLength(); i++) {
            if (nos.item(i) instanceof Element dados && TAG_REGISTRO_XML.equals(dados.getTagName())) {
                Map<String, Object> registro = new LinkedHashMap<>();
                for (Node campo = dados.getFirstChild(); campo != null; campo = campo.getNextSibling()) {
                    if (campo instanceof Element elemento) {
                        String texto = elemento.getTextContent().trim();
                        // Numeric-looking text becomes a Double: "-3.5" and "780.51" match the
                        // pattern, while "0012", "1e5" and "12." stay strings. If a tag repeats
                        // within one record, its last value wins.
                        registro.put(elemento.getTagName(), PADRAO_NUMERO.matcher(texto).matches() ? Double.valueOf(texto) : texto);
                    }
                }
                registros.add(registro);
            }
        }
        return registros;
    }
}
