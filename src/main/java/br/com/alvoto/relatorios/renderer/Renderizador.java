/*
 * Builds a filled JasperReports print from a .jrxml template and a data file, then exports it as
 * HTML or PDF, or hands the data file to RelatorioExcel for XLSX. obterJasperPrint chooses the
 * path by the data file's extension. A ".xml" file takes the legacy path: it compiles the sibling
 * subreports, fills through an XPath data source and caches the result as a .jrprint next to the
 * template. Any other extension is read as JSON through OptimizedJsonDataLoader, with compiled
 * reports coming from JasperCompiledCache. The progress tracker field is shared state:
 * obterJasperPrint stores the tracker it gets, and the export overloads without a tracker argument
 * reuse it. Each stage is timed with System.nanoTime and reported as a start/end pair through
 * EtapasLogger.
 */
package br.com.alvoto.relatorios.renderer;

import br.com.alvoto.relatorios.progress.RenderProgressTracker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.export.JRExportProgressMonitor;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.JRXmlUtils;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfExporterConfiguration;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The template, data and name paths are fixed at construction. aplicarEstilos and progressTracker
 * change on every obterJasperPrint call, and the export and compile methods read them afterwards.
 */
public class Renderizador {

    private final Logger logger = LoggerFactory.getLogger(Renderizador.class);
    /**
     * Path of the main template; its parent directory is where the subreports, drafts, the
     * .jrprint cache and the "aplicar_estilo" file are kept.
     */
    private final String arquivoJrxml;
    /**
     * Path of the data file; its extension alone selects the XML or JSON flow.
     */
    private final String arquivoDados;
    /**
     * Base name without extension, used for output paths and as the default PDF metadata title.
     */
    private final String nomeRelatorio;
    /**
     * Parent directory of the template with a trailing separator, so a name can be appended
     * directly.
     */
    private final String diretorioBase;
    /**
     * Starts as true and is overwritten by each obterJasperPrint call;
     * compilaJasperReportXmlLegado reads it to decide whether to compile a simplified draft.
     */
    private Boolean aplicarEstilos = true;
    /**
     * Stays null until definirProgressTracker or obterJasperPrint sets it; every export checks for
     * null and then skips progress updates.
     */
    private RenderProgressTracker progressTracker;
    private final EtapasLogger etapasLogger;

    /**
     * Chosen only by a case-sensitive endsWith(".xml"): "dados.xml" is XML, while "dados.json",
     * "dados.XML" and a name with no extension all count as JSON.
     */
    private enum FormatoDeEntrada {
        XML,
        JSON
    }

    /**
     * exists() is also true for a directory, so a directory with the .jrprint name would count as
     * a cached print.
     */
    private static boolean arquivoExiste(String path) {
        File arquivo = new File(path);
        return arquivo.exists(); // Método .exists() na classe File verifica a existência
    }

    /**
     * The template path must contain a directory part: for a bare name such as "r.jrxml",
     * getParentFile returns null and the constructor throws NullPointerException.
     */
    public Renderizador(String arquivoJrxml, String arquivoDados, String nomeDoRelatorio) {
        this.arquivoJrxml = arquivoJrxml;
        this.arquivoDados = arquivoDados;
        this.nomeRelatorio = nomeDoRelatorio;
        // Example: "/dados/vendas/r.jrxml" gives "/dados/vendas/" on Unix, so
        // obterNomeRelatorio(".pdf") with name "vendas" yields "/dados/vendas/vendas.pdf".
        this.diretorioBase = new File(arquivoJrxml).getParentFile().getPath() + File.separator; // Garante que o diretório base tenha uma barra no final
        this.etapasLogger = new EtapasLogger(arquivoJrxml, nomeDoRelatorio);
    }

    /**
     * Uses the tracker held in the field, which may be null, so the export then runs without
     * progress updates.
     */
    public void exportarParaHtml(JasperPrint jasperPrint, Writer writer, boolean shellExterna) throws JRException {
        exportarParaHtml(jasperPrint, writer, shellExterna, progressTracker);
    }

    /**
     * Writes the whole print as HTML to the writer and flushes it, but leaves it open; the caller
     * owns and closes it. The tracker argument takes precedence over the field for this call only.
     */
    public void exportarParaHtml(JasperPrint jasperPrint, Writer writer, boolean shellExterna, RenderProgressTracker progressTracker) throws JRException {
        etapasLogger.registrarInicioEtapa("Exportacao HTML", "paginas=" + EtapasLogger.contarPaginas(jasperPrint));
        long inicio = System.nanoTime();
        int totalPaginas = EtapasLogger.contarPaginas(jasperPrint);
        // The total is set before export so the tracker knows the denominator before the first
        // page callback arrives.
        if (progressTracker != null) {
            progressTracker.definirTotalPaginas(totalPaginas);
        }

        HtmlExporter htmlExporter = new HtmlExporter();
        htmlExporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
        htmlExporter.setParameter(JRExporterParameter.OUTPUT_WRITER, new FlushingWriter(writer, 4096));
        htmlExporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, StandardCharsets.UTF_8.name());

        // Configurar para embutir imagens como base64, evitando referências para arquivos externos
        Map<String, String> images = new HashMap<>();
        htmlExporter.setImageHandler(new HtmlResourceHandler() {
            @Override
            public String getResourcePath(String id) {
                return images.get(id);
            }

            @Override
            public void handleResource(String id, byte[] data) {
                images.put(id, "data:image/jpg;base64," + Base64.getEncoder().encodeToString(data));
            }
        });

        // With an external shell the caller must already have written the page opening and a div.
        // The footer closes that div, body and html, removes the element with id "jr-loading" if
        // present, and adds the class "jr-ready" to body.
        if (shellExterna) {
            // Sem cabeçalho; o rodapé fecha a página da shell externa e remove o indicador de carregamento
            htmlExporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, "");
            htmlExporter.setParameter(JRHtmlExporterParameter.HTML_FOOTER, "</div>\n" +
                    "<script>\n" +
                    "    const loading = document.getElementById('jr-loading');\n" +
                    "    if (loading) {\n" +
                    "        loading.remove();\n" +
                    "    }\n" +
                    "    document.body.classList.add('jr-ready');\n" +
                    "</script>\n" +
                    "</body>\n" +
                    "</html>\n");
        } else {
            // Página HTML completa com estilos de quebra de página
            htmlExporter.setParameter(JRHtmlExporterParameter.HTML_HEADER, """
                     <!DOCTYPE html PUBLIC "-//W3C//DTD XHTML 1.0 Transitional//EN" "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd">
                     <html>
                     <head>
                        <title>Relat\u00c3\u00b3rio do ERP Modelo</title>
                        <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
                        <style type="text/css">
                            .jrPage {
                                margin: 20px 0;
                                break-before: page;
                            }
                            a {text-decoration: none}
                            @media print {
                                .jrPage {
                                    page-break-before: always;
                                    page-break-after: avoid;
                                }
                            }
                        </style>
                     </head>
                     <body text="#000000" link="#000000" alink="#000000" vlink="#000000">
                     <table role="none" width="100%" cellpadding="0" cellspacing="0" border="0">
                     <tr><td width="50%">&nbsp;</td><td align="center">
                     """);

        }
        // Lets the exporter flush the writer as it goes, so a streaming client can receive pages
        // before the export ends.
        htmlExporter.setParameter(JRHtmlExporterParameter.FLUSH_OUTPUT, Boolean.TRUE);
        // Habilitar o monitor de progresso se um tracker for fornecido
        if (progressTracker != null && totalPaginas > 0) {
            AtomicInteger paginasExportadas = new AtomicInteger(0);
            htmlExporter.setParameter(JRExporterParameter.PROGRESS_MONITOR,
                    (JRExportProgressMonitor) () ->
                            progressTracker.atualizarPaginaExportada("exportacao_html", "Exportacao HTML",
                                    paginasExportadas.incrementAndGet(), totalPaginas));
        }

        htmlExporter.exportReport();
        // A final flush pushes out anything still buffered in the wrapped writers; an IOException
        // is wrapped so the method keeps JRException as its only checked exception.
        try {
            writer.flush();
        } catch (IOException ex) {
            throw new JRException(ex);
        }
        etapasLogger.registrarFimEtapa("Exportacao HTML", inicio,
                "paginas=" + EtapasLogger.contarPaginas(jasperPrint));
    }
    
    /**
     * Always a standalone page (shellExterna false), encoded as UTF-8. The OutputStreamWriter is
     * flushed inside but never closed, so the stream stays open for the caller.
     */
    public void exportarParaHtml(JasperPrint jasperPrint, OutputStream stream) throws JRException {
        exportarParaHtml(jasperPrint, new OutputStreamWriter(stream, StandardCharsets.UTF_8), false, progressTracker);
    }

    /**
     * Uses the report name as the PDF title and the tracker field.
     */
    public void exportarParaPdf(JasperPrint jasperPrint, OutputStream stream) throws JRException {
        exportarParaPdf(jasperPrint, stream, nomeRelatorio, progressTracker);
    }

    /**
     * Same as above, but this call's tracker replaces the field for this export only.
     */
    public void exportarParaPdf(JasperPrint jasperPrint, OutputStream stream, RenderProgressTracker progressTracker) throws JRException {
        exportarParaPdf(jasperPrint, stream, nomeRelatorio, progressTracker);
    }

    /**
     * A JRException is logged and rethrown, so the caller does not treat a partial stream as a PDF.
     */
    public void exportarParaPdf(JasperPrint jasperPrint, OutputStream stream, String tituloMetadadoPdf, RenderProgressTracker progressTracker) throws JRException {
        etapasLogger.registrarInicioEtapa("Exportacao PDF", "paginas=" + EtapasLogger.contarPaginas(jasperPrint));
        long inicio = System.nanoTime();
        // Runs before the tracker total is set and before the exporter is created, so it sees the
        // print exactly as it will be exported.
        etapasLogger.breakpointAntesDaExportacao("pdf", jasperPrint);
        int totalPaginas = EtapasLogger.contarPaginas(jasperPrint);
        if (progressTracker != null) {
            progressTracker.definirTotalPaginas(totalPaginas);
        }
        try {
            JRPdfExporter exporter = new JRPdfExporter();
            exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
            exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(stream));

            // Two separate configurations are needed. The report configuration carries page-level
            // settings: no bookmarks and the optional per-page progress monitor. The exporter
            // configuration carries document settings. JRPdfExporter keeps one of each kind, so
            // the second setConfiguration call does not replace the first.
            SimplePdfReportConfiguration relatorioPdfConfig = new SimplePdfReportConfiguration();
            relatorioPdfConfig.setBookmarksEnabled(Boolean.FALSE);
            // Same counter scheme as in the HTML export: one increment per exported page, reported
            // against the page count taken before the export.
            if (progressTracker != null && totalPaginas > 0) {
                AtomicInteger paginasExportadas = new AtomicInteger(0);
                relatorioPdfConfig.setProgressMonitor(
                        () -> progressTracker.atualizarPaginaExportada("exportacao_pdf", "Exportacao PDF",
                                paginasExportadas.incrementAndGet(), totalPaginas));
            }
            exporter.setConfiguration(relatorioPdfConfig);

            SimplePdfExporterConfiguration configuration = new SimplePdfExporterConfiguration();
            // The title goes into the PDF metadata, and DisplayMetadataTitle makes viewers show it
            // instead of the file name.
            configuration.setMetadataTitle(tituloMetadadoPdf);
            configuration.setDisplayMetadataTitle(Boolean.TRUE);
            exporter.setConfiguration(configuration);

            exporter.exportReport();
            // The success end-stage is logged only after exportReport returns; the catch below
            // logs a separate "com erro" stage instead.
            etapasLogger.registrarFimEtapa("Exportacao PDF", inicio,
                    "paginas=" + EtapasLogger.contarPaginas(jasperPrint));
        } catch (JRException ex) {
            logger.error("Erro ao exportar relatorio para PDF", ex);
            etapasLogger.registrarFimEtapa("Exportacao PDF com erro", inicio, ex.getMessage());
            throw ex;
        }
    }

    /**
     * Skips JasperReports entirely and builds the workbook from the raw data file at
     * obterNomeRelatorio(".xlsx"), using the tracker field. Any non-IO failure is wrapped, so
     * callers only have to handle IOException.
     */
    public void exportarParaXlsx() throws IOException {
        etapasLogger.registrarInicioEtapa("Exportacao XLSX", "arquivoDados=" + arquivoDados);
        long inicio = System.nanoTime();
        try {
            RelatorioExcel.gerarArquivoExcel(arquivoDados, obterNomeRelatorio(".xlsx"), nomeRelatorio, progressTracker);
            etapasLogger.registrarFimEtapa("Exportacao XLSX", inicio,
                    "arquivoSaida=" + obterNomeRelatorio(".xlsx"));
        } catch (Exception ex) {
            logger.error("Erro ao exportar relatorio para XLSX", ex);
            etapasLogger.registrarFimEtapa("Exportacao XLSX com erro", inicio, ex.getMessage());
            if (ex instanceof IOException ioException) {
                throw ioException;
            } else {
                throw new IOException("Erro ao exportar relatorio para XLSX", ex);
            }
        }
    }

    /**
     * Full output path in the template directory, e.g. "/dados/vendas/vendas.xlsx".
     */
    public String obterNomeRelatorio(String extensao) {
        return diretorioBase + nomeRelatorio + extensao;
    }
    
    /**
     * Bare file name without a directory, e.g. "vendas.pdf", for naming a response rather than
     * locating a file.
     */
    public String obterNomeRelatorioResposta(String extensao) {
        return nomeRelatorio + extensao;
    }

    /**
     * Reads the field aplicarEstilos rather than taking it as a parameter, so obterJasperPrint
     * must set it first. Every failure is logged and turned into null; the caller converts null
     * into IllegalStateException.
     */
    private JasperReport compilaJasperReportXmlLegado(String path) {
        if (!aplicarEstilos) {
            try {
                // "r.jrxml" becomes "r_draft.jrxml" in the same directory. Unlike the subreport
                // drafts, this one is regenerated and overwritten on every unstyled compile.
                File draftFile = new File(path.replace(".jrxml", "_draft.jrxml"));
                String jrxmlSimplificado = PreProcessador.removerElementosDesnecessarios(path);

                try (FileWriter writer = new FileWriter(draftFile)) {
                    writer.write(jrxmlSimplificado);
                }

                try (InputStream is = new FileInputStream(draftFile)) {
                    return JasperCompileManager.compileReport(is);
                } catch (IOException | JRException ex) {
                    logger.error("Erro ao compilar o relatorio XML legado: " + path, ex);
                    return null;
                }
            } catch (Exception ex) {
                logger.error("Erro ao compilar o relatorio XML legado com preprocessador: " + path, ex);
                return null;
            }
        }

        try (InputStream is = new FileInputStream(path)) {
            return JasperCompileManager.compileReport(is);
        } catch (IOException | JRException ex) {
            logger.error("Erro ao compilar o relatorio XML legado: " + path, ex);
            return null;
        }
    }

    /**
     * A missing, empty or unreadable file gives false, and so does any content other than "true"
     * in any letter case, since Boolean.parseBoolean accepts only that. On a first run with styles
     * enabled this counts as a change. Read and write errors are only logged, and the file is
     * rewritten even when the read failed.
     */
    private boolean salvarEstadoXmlLegado(boolean aplicarEstilos) {
        File arquivo = new File(new File(arquivoJrxml).getParentFile(), "aplicar_estilo");
        boolean estadoAnterior = false;
        if (arquivo.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arquivo))) {
                String linha = reader.readLine();
                if (linha != null) {
                    estadoAnterior = Boolean.parseBoolean(linha);
                }
            } catch (IOException e) {
                logger.error("Erro ao ler o arquivo de estado: " + e.getMessage());
            }
        }

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(arquivo))) {
            writer.write(Boolean.toString(aplicarEstilos)); // Salva o estado atual
        } catch (IOException e) {
            logger.error("Erro ao salvar o arquivo de estado: " + e.getMessage());
        }

        return estadoAnterior; // Retorna o estado anterior
    }

    /**
     * Also passes the tracker to EtapasLogger so that stage events and export progress go to the
     * same tracker; null turns off the progress calls shown here.
     */
    public void definirProgressTracker(RenderProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
        this.etapasLogger.definirProgressTracker(progressTracker);
    }

    /**
     * Reuses whatever tracker the field holds at the time of the call.
     */
    public JasperPrint obterJasperPrint(boolean aplicarEstilos) {
        return obterJasperPrint(aplicarEstilos, progressTracker);
    }

    /**
     * O JSON segue pelo fluxo otimizado; dados XML seguem pelo fluxo legado
     * com datasource por xpath.
     */
    public JasperPrint obterJasperPrint(boolean aplicarEstilos, RenderProgressTracker progressTracker) {
        long inicioTotal = System.nanoTime();
        File arquivoDadosFile = new File(arquivoDados);
        // These three assignments persist after the call, so later export overloads and
        // compilaJasperReportXmlLegado use this tracker and style flag.
        this.progressTracker = progressTracker;
        this.etapasLogger.definirProgressTracker(progressTracker);
        this.aplicarEstilos = aplicarEstilos;
        etapasLogger.registrarEvento("Iniciando obterJasperPrint aplicarEstilos=" + aplicarEstilos
                + " jrxml=" + arquivoJrxml
                + " dados=" + arquivoDados
                + " tamanhoDados=" + EtapasLogger.formatarBytes(arquivoDadosFile.length()));
        FormatoDeEntrada formatoDeEntrada = arquivoDados.endsWith(".xml") ? FormatoDeEntrada.XML : FormatoDeEntrada.JSON;
        // Looked up from the template path and used by both flows to add parameters and subreport
        // data sources.
        SuporteRelatorioMigradoParaJson suporteRelatorioMigradoParaJson =
                SuporteRelatorioMigradoParaJson.porArquivoJrxml(arquivoJrxml);

        // The legacy path returns on its own; everything below handles JSON only.
        if (formatoDeEntrada == FormatoDeEntrada.XML) {
            return obterJasperPrintXmlLegado(aplicarEstilos, inicioTotal, suporteRelatorioMigradoParaJson);
        }

        try {
            Map<String, Object> parametros = new HashMap<>();

            // Obter o diretório do relatório
            File dirRelatorio = new File(arquivoJrxml).getParentFile();


            // Adiciona parâmetros específicos baseados no tipo de dados
            parametros.put("JSON_FILE", arquivoDadosFile);
            parametros.put("net.sf.jasperreports.json.source", arquivoDadosFile.getPath());
            // The data directory is passed with a trailing separator, e.g. "/dados/vendas/", so
            // templates can concatenate a subreport file name onto it.
            parametros.put("JSON_LOCALE", Locale.getDefault());

            // Garantir que o REPORT_LOCALE seja explicitamente configurado para português do Brasil
            parametros.put("REPORT_LOCALE", Locale.forLanguageTag("pt-BR"));
            
            // Adicionar o diretório base para facilitar o carregamento correto de subrelatórios
            parametros.put("DIR_RELATORIO", dirRelatorio != null ? dirRelatorio.getPath() + File.separator : "");

            etapasLogger.registrarInicioEtapa("Compilacao de subrelatorios",
                    "diretorio=" + (dirRelatorio == null ? "" : dirRelatorio.getPath()));
            long inicioSubRelatorios = System.nanoTime();
            // The main template's file name goes along with the directory; the returned count is
            // used only in the log line.
            int subRelatoriosPreparados = JasperCompiledCache.prepararSubrelatoriosNoDiretorio(
                    dirRelatorio,
                    new File(arquivoJrxml).getName(),
                    aplicarEstilos
            );
            etapasLogger.registrarFimEtapa("Compilacao de subrelatorios", inicioSubRelatorios,
                    "quantidade=" + subRelatoriosPreparados);

            // Usar o cache compartilhado para evitar compilar repetidamente o mesmo relatório.
            etapasLogger.registrarInicioEtapa("Compilacao do relatorio principal", new File(arquivoJrxml).getName());
            long inicioCompilacaoPrincipal = System.nanoTime();
            JasperReport jasperReport = JasperCompiledCache.carregarRelatorioPrincipal(arquivoJrxml, aplicarEstilos);
            // This IllegalStateException is not a JRException or IOException, so the catch below
            // does not turn it into null and it reaches the caller.
            if (jasperReport == null) {
                throw new IllegalStateException("Falha ao compilar o relatorio principal: " + arquivoJrxml);
            }
            etapasLogger.registrarFimEtapa("Compilacao do relatorio principal", inicioCompilacaoPrincipal,
                    new File(arquivoJrxml).getName());

            // Verificar se o relatório tem uma query definida e usar como xpath
            String xpathPrincipal = "/root/dados";  // Valor padrão de fallback
            if (jasperReport.getQuery() != null && jasperReport.getQuery().getText() != null) {
                String queryText = jasperReport.getQuery().getText().trim();
                if (!queryText.isEmpty()) {
                    xpathPrincipal = queryText;
                    logger.info("XPath detectado do relatorio: {}", xpathPrincipal);
                }
            }

            // Carrega o JSON pelo leitor otimizado
            String codigoRelatorio = etapasLogger.obterCodigoRelatorio();
            etapasLogger.registrarInicioEtapa("Carregamento do datasource otimizado",
                    "relatorio=" + codigoRelatorio + " arquivo=" + arquivoDados);
            long inicioDataSource = System.nanoTime();
            // The loader returns both report parameters and the main records. Parameters are
            // merged into the map before the subreport data sources are added, and both must be in
            // place before the fill.
            OptimizedJsonData optimizedData = OptimizedJsonDataLoader.carregar(arquivoDadosFile);
            suporteRelatorioMigradoParaJson.popularParametrosJson(parametros, optimizedData.parametros());
            suporteRelatorioMigradoParaJson.adicionarDataSourcesSubrelatoriosJson(parametros, optimizedData);
            // The raw List cast suppresses generic checking; each record becomes one row of the
            // main band.
            JRDataSource dataSourcePrincipal = new JRMapCollectionDataSource((java.util.List) optimizedData.registros());
            etapasLogger.registrarFimEtapa("Carregamento do datasource otimizado", inicioDataSource,
                    "relatorio=" + codigoRelatorio + " registros=" + optimizedData.registros().size());

            etapasLogger.breakpointAntesDoFill(xpathPrincipal, formatoDeEntrada, dataSourcePrincipal, parametros);
            etapasLogger.registrarInicioEtapa("Preenchimento JasperFillManager.fillReport",
                    "formatoEntrada=" + formatoDeEntrada);
            long inicioFill = System.nanoTime();
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parametros, dataSourcePrincipal);
            etapasLogger.breakpointDepoisDoFill(jasperPrint);
            // Resets the tracker total to the real page count, which is only known after the fill.
            if (progressTracker != null) {
                progressTracker.definirTotalPaginas(EtapasLogger.contarPaginas(jasperPrint));
            }
            etapasLogger.registrarFimEtapa("Preenchimento JasperFillManager.fillReport", inicioFill,
                    "paginas=" + EtapasLogger.contarPaginas(jasperPrint));

            etapasLogger.registrarFimEtapa("Total obterJasperPrint", inicioTotal, "origem=fill");
            return jasperPrint;

        } catch (JRException | IOException e) {
            logger.error("Erro ao processar o relatorio", e);
            return null;
        }
    }

    /**
     * Unlike the JSON flow, the result here is cached on disk and the data file is not read when a
     * valid cache exists.
     */
    private JasperPrint obterJasperPrintXmlLegado(boolean aplicarEstilos, long inicioTotal, SuporteRelatorioMigradoParaJson suporteRelatorioMigradoParaJson) {
        // "/dados/vendas/r.jrxml" becomes "/dados/vendas/r.jrprint".
        String arquivoJrPrint = arquivoJrxml.replace(".jrxml", ".jrprint");
        // The stored style flag lives in the file "aplicar_estilo" beside the report, next to its
        // .jrprint. Example: the file holds "true" and this call passes false, so the call
        // returns true and the file then holds "false".
        boolean aplicarEstilosAnterior = salvarEstadoXmlLegado(aplicarEstilos);
        // Se a opção de estilos mudou desde a última geração, o .jrprint salvo está desatualizado;
        // ele é excluído para forçar uma nova geração.
        if (aplicarEstilosAnterior != aplicarEstilos && arquivoExiste(arquivoJrPrint)) {
            // Any exception during deletion is only logged; the method carries on to the cache
            // check below.
            try {
                File file = new File(arquivoJrPrint);
                if (file.delete()) {
                    logger.info("Arquivo excluido: {}", arquivoJrPrint);
                } else {
                    logger.warn("Nao foi possivel excluir o arquivo: {}", arquivoJrPrint);
                }
            } catch (Exception ex) {
                logger.error("Erro ao excluir o arquivo: " + arquivoJrPrint, ex);
            }
        }

        // Se o arquivo .jrprint já existir carrega ele e retorna
        if (arquivoExiste(arquivoJrPrint)) {
            etapasLogger.registrarInicioEtapa("Carregamento do JRPrint XML legado", arquivoJrPrint);
            long inicioCarregamentoJrPrint = System.nanoTime();
            try {
                // A load failure ends the call with null; the method does not fall back to filling
                // the report again.
                JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(new File(arquivoJrPrint));
                if (progressTracker != null) {
                    progressTracker.definirTotalPaginas(EtapasLogger.contarPaginas(jasperPrint));
                }
                etapasLogger.registrarFimEtapa("Carregamento do JRPrint XML legado", inicioCarregamentoJrPrint,
                        "paginas=" + EtapasLogger.contarPaginas(jasperPrint));
                etapasLogger.registrarFimEtapa("Total obterJasperPrint", inicioTotal, "origem=jrprint_xml_legado");
                return jasperPrint;
            } catch (JRException ex) {
                logger.error("Erro ao carregar .jrprint", ex);
                return null;
            }
        }

        try {
            Map<String, Object> parametros = new HashMap<>();
            File dirRelatorio = new File(arquivoJrxml).getParentFile();
            // The data file is used three times: as parameters, parsed into a DOM for
            // popularParametrosXml, and again by the XPath data source below.
            parametros.put("XML_FILE", new File(arquivoDados));
            parametros.put("net.sf.jasperreports.xml.source", arquivoDados);
            parametros.put("XML_LOCALE", Locale.getDefault());
            parametros.put("DIR_RELATORIO", dirRelatorio != null ? dirRelatorio.getPath() + File.separator : "");
            suporteRelatorioMigradoParaJson.popularParametrosXml(parametros, JRXmlUtils.parse(new File(arquivoDados)));
            suporteRelatorioMigradoParaJson.adicionarDataSourcesSubrelatoriosXml(parametros, new File(arquivoDados));

            etapasLogger.registrarInicioEtapa("Compilacao XML legada de subrelatorios",
                    "diretorio=" + (dirRelatorio == null ? "" : dirRelatorio.getPath()));
            long inicioSubRelatorios = System.nanoTime();
            int subRelatoriosPreparados = 0;
            // Every sibling .jrxml except the main template and the *_draft.jrxml files is
            // compiled to a .jasper of the same base name, overwriting the old one. Example:
            // "itens.jrxml" becomes "itens.jasper".
            if (dirRelatorio != null && dirRelatorio.isDirectory()) {
                File[] arquivos = dirRelatorio.listFiles();
                if (arquivos != null) {
                    for (File file : arquivos) {
                        if (file.getName().endsWith(".jrxml")
                                && !file.getName().equals(new File(arquivoJrxml).getName())
                                && !file.getName().endsWith("_draft.jrxml")) {
                            String subReportJasper = file.getPath().replace(".jrxml", ".jasper");
                            if (aplicarEstilos) {
                                JasperCompileManager.compileReportToFile(file.getPath(), subReportJasper);
                            } else {
                                // For "itens.jrxml" the draft is "itens_draft.jrxml". It is
                                // written only when missing or empty, so later edits to
                                // "itens.jrxml" do not reach an existing draft. A write error is
                                // only logged, and compilation then runs on whatever draft is on
                                // disk.
                                File draftFile = new File(file.getPath().replace(".jrxml", "_draft.jrxml"));
                                if (!draftFile.exists() || draftFile.length() == 0) {
                                    try (FileWriter writer = new FileWriter(draftFile)) {
                                        String jrxmlSimplificado = PreProcessador.removerElementosDesnecessarios(file.getPath());
                                        writer.write(jrxmlSimplificado);
                                    } catch (Exception ex) {
                                        logger.error("Erro ao remover os estilos.", ex);
                                    }
                                }
                                // A compile error in any subreport throws JRException and ends the
                                // whole call with null.
                                JasperCompileManager.compileReportToFile(draftFile.getPath(), subReportJasper);
                            }
                            subRelatoriosPreparados++;
                        }
                    }
                }
            }
            etapasLogger.registrarFimEtapa("Compilacao XML legada de subrelatorios", inicioSubRelatorios,
                    "quantidade=" + subRelatoriosPreparados);

            etapasLogger.registrarInicioEtapa("Compilacao XML legada do relatorio principal", new File(arquivoJrxml).getName());
            long inicioCompilacaoPrincipal = System.nanoTime();
            // Follows the style flag stored in the field at the start of obterJasperPrint, which
            // matches the argument passed to this method.
            JasperReport jasperReport = compilaJasperReportXmlLegado(arquivoJrxml);
            if (jasperReport == null) {
                throw new IllegalStateException("Falha ao compilar o relatorio principal: " + arquivoJrxml);
            }
            etapasLogger.registrarFimEtapa("Compilacao XML legada do relatorio principal", inicioCompilacaoPrincipal,
                    new File(arquivoJrxml).getName());

            // Here the expression drives the data source: each node it selects becomes one row.
            // With the default "/root/dados", every <dados> element directly under <root> is one
            // record.
            String xpathPrincipal = "/root/dados";
            if (jasperReport.getQuery() != null && jasperReport.getQuery().getText() != null) {
                String queryText = jasperReport.getQuery().getText().trim();
                if (!queryText.isEmpty()) {
                    xpathPrincipal = queryText;
                    logger.info("XPath detectado do relatorio XML legado: {}", xpathPrincipal);
                }
            }

            JRDataSource dataSourcePrincipal = new JRXmlDataSource(arquivoDados, xpathPrincipal);
            etapasLogger.breakpointAntesDoFill(xpathPrincipal, FormatoDeEntrada.XML, dataSourcePrincipal, parametros);
            etapasLogger.registrarInicioEtapa("Preenchimento XML legado JasperFillManager.fillReport",
                    "formatoEntrada=XML");
            long inicioFill = System.nanoTime();
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parametros, dataSourcePrincipal);
            etapasLogger.breakpointDepoisDoFill(jasperPrint);
            if (progressTracker != null) {
                progressTracker.definirTotalPaginas(EtapasLogger.contarPaginas(jasperPrint));
            }
            etapasLogger.registrarFimEtapa("Preenchimento XML legado JasperFillManager.fillReport", inicioFill,
                    "paginas=" + EtapasLogger.contarPaginas(jasperPrint));

            etapasLogger.registrarInicioEtapa("Persistencia XML legada do JRPrint", arquivoJrPrint);
            long inicioSalvarJrPrint = System.nanoTime();
            // Saving the print lets the next call with the same style flag load it at the cache
            // check instead of filling again. A save failure is caught below and returns null even
            // though the fill succeeded.
            JRSaver.saveObject(jasperPrint, arquivoJrPrint);
            etapasLogger.registrarFimEtapa("Persistencia XML legada do JRPrint", inicioSalvarJrPrint, arquivoJrPrint);
            etapasLogger.registrarFimEtapa("Total obterJasperPrint", inicioTotal, "origem=fill_xml_legado");
            return jasperPrint;
        } catch (JRException e) {
            logger.error("Erro ao processar o relatorio XML legado", e);
            return null;
        }
    }
}
