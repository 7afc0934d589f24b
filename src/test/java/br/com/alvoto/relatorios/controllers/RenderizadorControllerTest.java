/*
 * Drives the whole application over HTTP on a random port. Each test prepares a fresh report
 * folder under /tmp/R_<guid> with the bash script stubs/preparar-relatorio.sh, choosing JSON or
 * XML data. It then calls the report, progress, benchmarking and documentation endpoints and
 * checks the HTML, PDF and XLSX bodies. The small helpers wrap one HttpClient, and progress
 * snapshots are read back through the progresso endpoint. Several tests edit the prepared folder's
 * files before requesting a report, to force particular paths. The benchmarking toggle is global,
 * so its test switches it back off at the end.
 */
package br.com.alvoto.relatorios.controllers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Os trabalhos do servico pela API, com o App inteiro de pe e as pastas montadas pelo stand-in do
 * ERP (stubs/preparar-relatorio.sh).
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RenderizadorControllerTest {

    private static final String API = "/api/relatorios/";
    /**
     * This text is built from the report parameters; assertRelatorioCompleto expects it in every
     * format.
     */
    private static final String LINHA_PARAMETROS = "Modelo 2 | Resumo por roteiro: Sim";

    @LocalServerPort
    private int porta;

    private final HttpClient http = HttpClient.newHttpClient();

    private static String prepararRelatorio(String formatoDados) throws Exception {
        String guid = UUID.randomUUID().toString();
        // A random GUID keeps the prepared folders of different tests apart. inheritIO shows the
        // script's output in the test log, and a non-zero exit fails the test.
        Process processo = new ProcessBuilder("bash", "stubs/preparar-relatorio.sh", guid, formatoDados).inheritIO().start();
        assertEquals(0, processo.waitFor());
        return guid;
    }

    private HttpRequest.Builder requisicao(String caminho) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + porta + caminho));
    }

    private HttpResponse<byte[]> get(String caminho) throws Exception {
        return http.send(requisicao(caminho).build(), BodyHandlers.ofByteArray());
    }

    private String texto(String caminho) throws Exception {
        return new String(get(caminho).body(), UTF_8);
    }

    private String post(String caminho) throws Exception {
        return http.send(requisicao(caminho).POST(HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.ofString()).body();
    }

    private JsonNode progresso(String guid, String formato) throws Exception {
        // The body is the JSON progress snapshot for that GUID and format.
        return new ObjectMapper().readTree(texto(API + guid + "/progresso?formato=" + formato));
    }

    private static String textoPdf(byte[] pdf) throws Exception {
        PdfReader leitor = new PdfReader(pdf);
        // Every prepared report must span exactly two pages. The text of both pages is
        // concatenated, with page numbers starting at 1.
        assertEquals(2, leitor.getNumberOfPages());
        PdfTextExtractor extrator = new PdfTextExtractor(leitor);
        return extrator.getTextFromPage(1) + extrator.getTextFromPage(2);
    }

    private static void assertRelatorioCompleto(String conteudo) {
        // C0001 and C0060 are the first and last record codes, so both ends of the data must be
        // present; "Roteiro 4" only comes from the subreport.
        assertTrue(conteudo.contains("C0001") && conteudo.contains("C0060"), "linhas do relatorio");
        assertTrue(conteudo.contains("Roteiro 4"), "linhas do subrelatorio");
        assertTrue(conteudo.contains(LINHA_PARAMETROS), "parametros convertidos");
    }

    @Test
    void inicioAqueceARuntimeEOCacheComOExemplo(CapturedOutput saida) {
        // This relies on the log captured by OutputCaptureExtension, so the warmup and the cache
        // loading of the example must have run by the time the context is up.
        assertTrue(saida.getAll().contains("Warmup da runtime Jasper concluido"));
        assertTrue(saida.getAll().contains("arquivosCompilados=4"));
    }

    @Test
    void documentacaoOpenApiESwaggerUi() throws Exception {
        String documentacao = texto("/v3/api-docs");
        assertTrue(documentacao.contains("Central de Relat"));
        assertTrue(documentacao.contains(API + "{guid}/obterRelatorio"));
        assertTrue(documentacao.contains(API + "{guid}/progresso/stream"));
        assertEquals(200, get("/swagger-ui/index.html").statusCode());
    }

    @Test
    void benchmarkingRegistraAsEtapasSoEnquantoAtivo() throws Exception {
        // Monitoring is switched on before the request, so that render's stage timings land in the
        // log. The status endpoint must echo the same text.
        assertEquals("Monitoramento ativado", post(API + "benchmarking?ativado=true"));
        assertEquals("Monitoramento ativado", texto(API + "benchmarking/status"));
        String guid = prepararRelatorio("json");
        get(API + guid + "/obterRelatorio");
        String log = texto(API + "benchmarking/obterlog");
        assertTrue(log.contains("[guid=" + guid + "] Requisicao iniciada"));
        assertTrue(log.contains("Exportacao HTML"));

        assertEquals("Monitoramento desativado", post(API + "benchmarking?ativado=false"));
        // Once monitoring is off, the log endpoint returns only a notice instead of the log.
        assertTrue(texto(API + "benchmarking/obterlog").startsWith("Monitoramento n"));
    }

    @Test
    void htmlComDadosJsonComESemEstilos() throws Exception {
        String guid = prepararRelatorio("json");
        String comEstilos = texto(API + guid + "/obterRelatorio?formato=html&aplicarEstilos=1");
        String semEstilos = texto(API + guid + "/obterRelatorio?formato=html&aplicarEstilos=0");
        for (String html : List.of(comEstilos, semEstilos)) {
            // Both variants must be a complete document that contains the second page marker and
            // all report content.
            assertTrue(html.startsWith("<!DOCTYPE html>") && html.strip().endsWith("</html>"));
            assertTrue(html.contains("Pagina 2"));
            assertRelatorioCompleto(html);
        }
        // Styles add embedded images and the #a01010 colour (compared case-insensitively); without
        // styles, neither may appear.
        assertTrue(comEstilos.contains("data:image") && comEstilos.toLowerCase().contains("#a01010"));
        assertFalse(semEstilos.contains("data:image") || semEstilos.toLowerCase().contains("#a01010"));
    }

    @Test
    void htmlMostraOErroNaPaginaEFormatoInvalidoE400() throws Exception {
        String html = texto(API + "nao-existe/obterRelatorio");
        // For HTML, an unknown GUID still yields a page, and its jr-error block names the missing
        // folder.
        assertTrue(html.contains("<div class=\"jr-error\">") && html.contains("/tmp/R_nao-existe"));

        HttpResponse<byte[]> invalido = get(API + "qualquer/obterRelatorio?formato=doc");
        // An unsupported formato is rejected with 400 and a message that lists html, pdf, xlsx.
        assertEquals(400, invalido.statusCode());
        assertTrue(new String(invalido.body(), UTF_8).contains("html, pdf, xlsx"));
    }

    @Test
    void progressoPorConsultaEPorSse() throws Exception {
        String guid = prepararRelatorio("json");
        // The SSE stream is opened before the report is requested, so the render's events are
        // received from the start. send returns once the headers arrive, and the body is then read
        // lazily as lines.
        HttpResponse<java.util.stream.Stream<String>> stream =
                http.send(requisicao(API + guid + "/progresso/stream").build(), BodyHandlers.ofLines());
        CompletableFuture<HttpResponse<byte[]>> render = CompletableFuture.supplyAsync(() -> {
            try {
                return get(API + guid + "/obterRelatorio");
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // Collecting the lines blocks until the server closes the stream. The preemptive timeout
        // aborts the test if that has not happened within 60 seconds.
        List<String> eventos = assertTimeoutPreemptively(Duration.ofSeconds(60),
                () -> stream.body().filter(linha -> linha.startsWith("event:") || linha.startsWith("data:")).toList());
        render.join();

        assertEquals("event:connected", eventos.get(0));
        // More than three JSON data events must arrive, and the last one must report completion at
        // 100%.
        assertTrue(eventos.stream().filter(linha -> linha.startsWith("data:{")).count() > 3);
        String ultimo = eventos.get(eventos.size() - 1);
        assertTrue(ultimo.contains("\"concluido\":true") && ultimo.contains("\"percentual\":100"));

        // The render request had no formato, and its progress is found under html.
        JsonNode snapshot = progresso(guid, "html");
        assertEquals("concluido", snapshot.get("status").asText());
        assertEquals(100, snapshot.get("percentual").asInt());
        // An unknown GUID gives 204 with no body rather than an error status.
        assertEquals(204, get(API + "desconhecido/progresso").statusCode());
    }

    @Test
    void pdfComTodasAsPaginasENomeDoArquivo() throws Exception {
        String guid = prepararRelatorio("json");
        // nomeArquivo overrides the filename; the next request shows that without it the name
        // comes from the report title.
        HttpResponse<byte[]> semEstilos = get(API + guid + "/obterRelatorio?formato=pdf&aplicarEstilos=0&nomeArquivo=entregas.pdf");
        assertEquals("application/pdf", semEstilos.headers().firstValue("Content-Type").orElse(""));
        assertTrue(semEstilos.headers().firstValue("Content-Disposition").orElse("").contains("filename=\"entregas.pdf\""));
        assertRelatorioCompleto(textoPdf(semEstilos.body()));

        HttpResponse<byte[]> comEstilos = get(API + guid + "/obterRelatorio?formato=pdf&aplicarEstilos=1");
        assertTrue(comEstilos.headers().firstValue("Content-Disposition").orElse("").contains("Entregas por cliente.pdf"));
        assertRelatorioCompleto(textoPdf(comEstilos.body()));

        JsonNode snapshot = progresso(guid, "pdf");
        assertEquals("concluido", snapshot.get("status").asText());
        // After completion, the PDF export's page counters both equal the two pages.
        assertEquals(2, snapshot.get("paginaAtual").asInt());
        assertEquals(2, snapshot.get("totalPaginas").asInt());
    }

    @ParameterizedTest
    @ValueSource(strings = {"json", "xml"})
    void xlsxComOsRegistrosSobOsNomesDosCampos(String formatoDados) throws Exception {
        // Both data formats run against the same expectations, so XML and JSON must produce
        // identical sheets.
        String guid = prepararRelatorio(formatoDados);
        HttpResponse<byte[]> resposta = get(API + guid + "/obterRelatorio?formato=xlsx");
        assertTrue(resposta.headers().firstValue("Content-Type").orElse("").contains("spreadsheetml.sheet"));
        assertTrue(resposta.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));

        try (XSSFWorkbook planilha = new XSSFWorkbook(new ByteArrayInputStream(resposta.body()))) {
            Sheet aba = planilha.getSheet("Entregas por cliente");
            Row cabecalho = aba.getRow(0);
            // The header follows each field's first appearance, including the parameter column
            // ParamFilial.
            assertEquals(List.of("codigo", "cliente", "ParamFilial", "quantidade", "valor"),
                    List.of(0, 1, 2, 3, 4).stream().map(i -> cabecalho.getCell(i).getStringCellValue()).toList());
            // The sheet has 61 rows: one header plus 60 records.
            assertEquals(61, aba.getPhysicalNumberOfRows());
            assertEquals("C0001", aba.getRow(1).getCell(0).getStringCellValue());
            // This must be a numeric cell in both runs; for XML, the text matches RelatorioExcel's
            // number pattern and becomes a Double.
            assertEquals(780.51, aba.getRow(1).getCell(4).getNumericCellValue());
        }
        assertEquals("concluido", progresso(guid, "xlsx").get("status").asText());
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdf", "xlsx"})
    void pdfEXlsxRespondemErroComAMensagem(String formato) throws Exception {
        HttpResponse<byte[]> desconhecido = get(API + "nao-existe/obterRelatorio?formato=" + formato);
        // For pdf and xlsx, an unknown GUID gives 404 with the folder path in the body, unlike the
        // HTML page.
        assertEquals(404, desconhecido.statusCode());
        assertTrue(new String(desconhecido.body(), UTF_8).contains("/tmp/R_nao-existe"));

        String guid = prepararRelatorio("json");
        // Corrupting dados.json after preparation makes the data load fail.
        Files.writeString(Path.of("/tmp/R_" + guid, "dados.json"), "{ invalido");
        HttpResponse<byte[]> dadosInvalidos = get(API + guid + "/obterRelatorio?formato=" + formato);
        assertEquals(500, dadosInvalidos.statusCode());
        // PDF fails through the null JasperPrint branch with its fixed "Falha ao gerar" text,
        // while XLSX fails through an exception and gets registrarFalha's "Erro ao gerar" prefix.
        assertTrue(new String(dadosInvalidos.body(), UTF_8).startsWith(formato.equals("pdf") ? "Falha ao gerar" : "Erro ao gerar"));
        assertEquals("erro", progresso(guid, formato).get("status").asText());
    }

    private static void substituir(String guid, String arquivo, String de, String para) throws Exception {
        Path caminho = Path.of("/tmp/R_" + guid, arquivo);
        // replace changes every occurrence of de in the file, not just the first.
        Files.writeString(caminho, Files.readString(caminho).replace(de, para));
    }

    @Test
    void pdfQueFalhaNaExportacaoRespondeErro() throws Exception {
        String guid = prepararRelatorio("xml");
        // Imagem lazy: o exportador PDF e quem le o arquivo, e ele nao existe mais.
        substituir(guid, "R0011.jrxml", "<image>", "<image isLazy=\"true\">");
        // The fill does not read the lazy image, so the missing file only raises an exception
        // during the PDF export. Because the PDF is buffered, nothing has reached the client yet
        // and a 500 is still returned.
        Files.delete(Path.of("/tmp/R_" + guid, "logo.png"));
        HttpResponse<byte[]> resposta = get(API + guid + "/obterRelatorio?formato=pdf");
        assertEquals(500, resposta.statusCode());
        // The body carries the exception message, which names the missing file.
        assertTrue(new String(resposta.body(), UTF_8).contains("logo.png"));
        assertEquals("erro", progresso(guid, "pdf").get("status").asText());
    }

    @Test
    void dadosXmlLegadoPassamOArquivoDeDadosAoSubrelatorio() throws Exception {
        String guid = prepararRelatorio("xml");
        // Subrelatorio com consulta XPath propria, que le o arquivo indicado em net.sf.jasperreports.xml.source.
        substituir(guid, "R0011.jrxml", "<field name=\"codigo\"",
                "<queryString language=\"xPath\"><![CDATA[/root/dados]]></queryString><field name=\"codigo\"");
        // The subreport now gets the master's XML source parameter in place of a prepared data
        // source.
        substituir(guid, "R0011.jrxml", "<dataSourceExpression><![CDATA[$P{SUBREPORT_DATASET_01}]]></dataSourceExpression>",
                "<subreportParameter name=\"net.sf.jasperreports.xml.source\"><subreportParameterExpression>"
                        + "<![CDATA[$P{net.sf.jasperreports.xml.source}]]></subreportParameterExpression></subreportParameter>");
        substituir(guid, "R0011_01.jrxml", "<field name=\"roteiro\"",
                "<queryString language=\"xPath\"><![CDATA[/root/subdatasets/_01/dados]]></queryString><field name=\"roteiro\"");
        // The HTML must still contain the master rows, the subreport rows and the converted
        // parameters.
        assertRelatorioCompleto(texto(API + guid + "/obterRelatorio?formato=html"));
    }

    @Test
    void dadosXmlTrazemParametrosESubrelatorioACadaTrocaDeEstilos() throws Exception {
        String guid = prepararRelatorio("xml");
        String outro = prepararRelatorio("xml");
        // A troca de estilos em outro relatorio nao vale por este: cada pasta guarda o seu estado.
        for (String[] passo : new String[][] {{guid, "1"}, {outro, "0"}, {guid, "0"}, {guid, "1"}}) {
            // The steps switch styles on guid with a render of the other folder in between, and
            // each step checks both HTML and PDF.
            int aplicarEstilos = Integer.parseInt(passo[1]);
            String html = texto(API + passo[0] + "/obterRelatorio?formato=html&aplicarEstilos=" + aplicarEstilos);
            assertRelatorioCompleto(html);
            // Embedded images appear exactly when styles are on.
            assertEquals(aplicarEstilos == 1, html.contains("data:image"));
            assertRelatorioCompleto(textoPdf(get(API + passo[0] + "/obterRelatorio?formato=pdf&aplicarEstilos=" + aplicarEstilos).body()));
        }
    }
}
