/*
 * Keeps a process-wide, on-disk cache of compiled Jasper reports in a fixed folder under the
 * system temp directory, holding two files per JRXML: a normal compile and a simplified one built
 * from a preprocessed copy. At startup, aquecerCacheNoStartup wipes that folder and compiles every
 * source JRXML in both variants. Afterwards, carregarRelatorioPrincipal and
 * prepararSubrelatoriosNoDiretorio go through garantirArquivoJasperCache, which returns the
 * existing file or compiles it from the central source directory, falling back to the caller's own
 * JRXML. Lookup and compilation share the class lock, and each compile's duration is accumulated
 * per model and variant in a static map read by the metric methods.
 */
package br.com.alvoto.relatorios.renderer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia o cache central de arquivos compilados .jasper.
 *
 * <p>Responsabilidades:</p>
 * <ul>
 *   <li>Compilar JRXMLs para .jasper durante o startup</li>
 *   <li>Manter dois tipos de compilacao: normal e simplificada</li>
 *   <li>Compilar subrelatorios sob demanda (lazy loading)</li>
 *   <li>Copiar .jasper compilados para diretorios de trabalho</li>
 * </ul>
 *
 * <p>O cache e persistente durante a vida da aplicacao e compartilhado entre requisicoes.</p>
 */
public final class JasperCompiledCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(JasperCompiledCache.class);
    private static final String VARIANTE_NORMAL = "normal";
    private static final String VARIANTE_SIMPLIFICADA = "simplificada";
    private static final String SUFIXO_ARQUIVO_SIMPLIFICADA = "_simplificada";
    private static final String PROPERTY_DIRETORIO_JASPER = "jasper.source.dir";
    /**
     * Shared by all requests for the life of the process, and deleted entirely at each warmup.
     */
    private static final Path DIRETORIO_CACHE = Path.of(System.getProperty("java.io.tmpdir"), "jasper-compiled-cache");
    /**
     * Keyed by "fileName|variant"; entries are created on the first compile and never removed, so
     * the statistics accumulate for the whole process.
     */
    private static final ConcurrentMap<String, CompilationStats> ESTATISTICAS_COMPILACAO = new ConcurrentHashMap<>();

    private JasperCompiledCache() {
    }

    /**
     * Compila todos os arquivos .jrxml encontrados no diretorio central de relatorios,
     * tanto em variante normal quanto simplificada.
     *
     * <p>Esse metodo deve ser executado no startup da aplicacao.</p>
     *
     * @return resultado consolidado do warmup do cache
     */
    public static WarmupResult aquecerCacheNoStartup() {
        long inicio = System.nanoTime();
        // Null means neither the system property nor any candidate folder exists; in that case
        // nothing is deleted or compiled, and the result reports failure with zero counts.
        Path diretorioFonte = resolverDiretorioFonte();

        if (diretorioFonte == null) {
            LOGGER.warn("Diret\u00c3\u00b3rio fonte dos JRXML n\u00c3\u00a3o encontrado. Cache de .jasper n\u00c3\u00a3o ser\u00c3\u00a1 aquecido no startup.");
            return new WarmupResult(false, 0, 0, null);
        }

        try {
            // garantirArquivoJasperCache decides a hit only by file existence, so without this
            // wipe any .jasper left over from an earlier run would be served for a JRXML that may
            // have changed since.
            limparDiretorioCache();
            Files.createDirectories(DIRETORIO_CACHE);

            int totalCompilados = 0;
            try (Stream<Path> arquivos = Files.list(diretorioFonte)) {
                // Picks only top-level regular .jrxml files and excludes the generated _draft and
                // _simplificada ones; sorting gives a stable compile order.
                List<Path> arquivosJrxml = arquivos
                        .filter(Files::isRegularFile)
                        .filter(caminho -> caminho.getFileName().toString().endsWith(".jrxml"))
                        .filter(caminho -> !ehJrxmlGerado(caminho.getFileName().toString()))
                    .sorted()
                        .toList();

                for (Path arquivoJrxml : arquivosJrxml) {
                    // Each source is compiled twice, normal and then simplified, so 5 JRXMLs give
                    // a total of 10. Any exception ends the loop and jumps to the catch, leaving
                    // the files already compiled in the cache.
                    compilarParaCache(arquivoJrxml, true);
                    compilarParaCache(arquivoJrxml, false);
                    totalCompilados += 2;
                }
            }

            long duracaoMs = (System.nanoTime() - inicio) / 1_000_000;
            return new WarmupResult(true, totalCompilados, duracaoMs, diretorioFonte.toString());
        } catch (Exception ex) {
            long duracaoMs = (System.nanoTime() - inicio) / 1_000_000;
            LOGGER.error("Falha ao aquecer cache de .jasper em {} ms", duracaoMs, ex);
            // The failure result reports zero compiled even if some files were written before the
            // error, while the statistics map still counts those files.
            return new WarmupResult(false, 0, duracaoMs, diretorioFonte.toString());
        }
    }

    /**
     * Carrega o relatorio principal a partir do cache central, compilando sob demanda se necessario.
     *
     * @param arquivoJrxmlTemporario caminho temporario do JRXML para carregar o relatorio
     * @param aplicarEstilos se true, usa variante normal; se false, usa simplificada
     * @return o report carregado em memoria
     * @throws IOException se houver erro de I/O
     * @throws JRException se houver erro na compilacao
     */
    public static JasperReport carregarRelatorioPrincipal(String arquivoJrxmlTemporario, boolean aplicarEstilos) throws IOException, JRException {
        // Only the file name is used as the cache key; the full temporary path is used as the
        // source only when the central directory lacks that name.
        File arquivoTemporario = new File(arquivoJrxmlTemporario);
        Path arquivoCache = garantirArquivoJasperCache(arquivoTemporario.getName(), arquivoTemporario.toPath(), aplicarEstilos);
        // Reads and deserializes the cached file on every call rather than keeping the report
        // object in memory.
        return (JasperReport) JRLoader.loadObject(arquivoCache.toFile());
    }

    /**
     * Copia os arquivos .jasper de subrelatorios compilados para um diretorio de trabalho.
     *
     * <p>Se o .jasper nao existir no cache, compila sob demanda.</p>
     *
     * @param diretorioDestino diretorio onde os .jasper devem ser copiados
     * @param nomeRelatorioPrincipal nome do relatorio principal (usado para identificar subrelatorios)
     * @param aplicarEstilos se true, usa variante normal; se false, usa simplificada
     * @return quantidade de subrelatorios copiados
     * @throws IOException se houver erro de I/O
     * @throws JRException se houver erro na compilacao
     */
    public static int prepararSubrelatoriosNoDiretorio(File diretorioDestino, String nomeRelatorioPrincipal, boolean aplicarEstilos) throws IOException, JRException {
        // A null destination returns 0 without touching the cache.
        if (diretorioDestino == null) {
            return 0;
        }

        Path diretorioDestinoPath = diretorioDestino.toPath();
        Files.createDirectories(diretorioDestinoPath);

        // For example, "vendas.jrxml" gives the prefix "vendas", so subreports such as
        // "vendas_itens.jrxml" are picked up from the destination directory.
        String prefixo = nomeRelatorioPrincipal.replace(".jrxml", "");
        // Subreport JRXMLs must already be in the destination directory; each one also serves as
        // its own fallback source.
        List<Path> subrelatoriosJrxml = listarSubrelatoriosJrxml(diretorioDestinoPath, prefixo, nomeRelatorioPrincipal);

        for (Path subrelatorioJrxml : subrelatoriosJrxml) {
            String nomeArquivoJrxml = subrelatorioJrxml.getFileName().toString();
            Path arquivoCache = garantirArquivoJasperCache(nomeArquivoJrxml, subrelatorioJrxml, aplicarEstilos);
            // The copy is named after the JRXML, for example "vendas_itens.jasper", even when the
            // simplified cache file was chosen, and any existing file is replaced.
            Path arquivoJasperDestino = diretorioDestinoPath.resolve(nomeArquivoJrxml.replace(".jrxml", ".jasper"));
            Files.copy(arquivoCache, arquivoJasperDestino, StandardCopyOption.REPLACE_EXISTING);
        }

        // Counts the JRXMLs found; each one was either copied or caused an exception before this
        // line.
        return subrelatoriosJrxml.size();
    }

    private static List<Path> listarSubrelatoriosJrxml(Path diretorioDestinoPath, String prefixo, String nomeRelatorioPrincipal) throws IOException {
        try (Stream<Path> arquivos = Files.list(diretorioDestinoPath)) {
            // Requiring prefix + "_" keeps "vendas2.jrxml" from matching "vendas"; the main report
            // and the generated files are excluded as well.
            return arquivos
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".jrxml"))
                    .filter(path -> path.getFileName().toString().startsWith(prefixo + "_"))
                    .filter(path -> !path.getFileName().toString().equals(nomeRelatorioPrincipal))
                    .filter(path -> !ehJrxmlGerado(path.getFileName().toString()))
                    .sorted()
                    .toList();
        }
    }

    // Synchronized with compilarParaCache, so no request loads a .jasper that another thread is
    // still writing.
    private static synchronized Path garantirArquivoJasperCache(String nomeArquivoJrxml, Path arquivoJrxmlFallback, boolean aplicarEstilos) throws IOException, JRException {
        Path arquivoCache = obterArquivoJasperCache(nomeArquivoJrxml, aplicarEstilos);
        String variante = nomeVariante(aplicarEstilos);
        // A hit is decided by existence alone; there is no timestamp comparison with the source
        // JRXML.
        if (Files.exists(arquivoCache)) {
            LOGGER.info("Cache .jasper HIT | modelo={} | variante={} | arquivo={}", nomeArquivoJrxml, variante, arquivoCache);
            return arquivoCache;
        }

        // When both exist, the file in the central source directory is preferred over the caller's
        // copy.
        Path arquivoFonte = resolverArquivoFonte(nomeArquivoJrxml);
        if (arquivoFonte == null || !Files.exists(arquivoFonte)) {
            if (arquivoJrxmlFallback == null || !Files.exists(arquivoJrxmlFallback)) {
                throw new IOException("JRXML nao encontrado para compilacao: " + nomeArquivoJrxml);
            }
            LOGGER.info("Cache .jasper MISS | modelo={} | variante={} | origemJrxml=diretorio-temporario | arquivoEsperado={}", nomeArquivoJrxml, variante, arquivoCache);
            compilarParaCache(arquivoJrxmlFallback, aplicarEstilos);
        } else {
            LOGGER.info("Cache .jasper MISS | modelo={} | variante={} | origemJrxml=fonte-central | arquivoEsperado={}", nomeArquivoJrxml, variante, arquivoCache);
            compilarParaCache(arquivoFonte, aplicarEstilos);
        }

        // Turns a compile that returned without producing the expected output into an explicit
        // error instead of a later load failure.
        if (!Files.exists(arquivoCache)) {
            throw new IOException("Arquivo .jasper nao foi gerado: " + arquivoCache);
        }

        return arquivoCache;
    }

    private static synchronized void compilarParaCache(Path arquivoJrxml, boolean aplicarEstilos) throws IOException, JRException {
        // Created here as well so that on-demand compiles work when warmup never ran or found no
        // source directory, since in that case the folder was never made.
        Files.createDirectories(DIRETORIO_CACHE);
        String nomeArquivo = arquivoJrxml.getFileName().toString();
        Path arquivoJasper = obterArquivoJasperCache(nomeArquivo, aplicarEstilos);
        String variante = nomeVariante(aplicarEstilos);
        long inicio = System.nanoTime();

        if (aplicarEstilos) {
            JasperCompileManager.compileReportToFile(arquivoJrxml.toString(), arquivoJasper.toString());
        } else {
            // The simplified variant writes the preprocessed XML to "<base>_simplificada.jrxml" in
            // the cache folder and compiles that file. The intermediate file remains there and is
            // overwritten on the next compile of the same model.
            Path arquivoJrxmlSimplificado = obterArquivoJrxmlSimplificadoCache(nomeArquivo);
            try {
                String jrxmlSimplificado = PreProcessador.removerElementosDesnecessarios(arquivoJrxml.toString());
                Files.writeString(arquivoJrxmlSimplificado, jrxmlSimplificado, StandardCharsets.UTF_8);
            } catch (Exception ex) {
                // Any preprocessing or write failure is wrapped, so callers only ever see
                // IOException or JRException.
                throw new IOException("Erro ao gerar JRXML simplificado para " + arquivoJrxml, ex);
            }
            JasperCompileManager.compileReportToFile(arquivoJrxmlSimplificado.toString(), arquivoJasper.toString());
        }

        long duracaoMs = (System.nanoTime() - inicio) / 1_000_000;
        // For the simplified variant, the recorded duration includes preprocessing as well as
        // compilation.
        registrarCompilacao(nomeArquivo, variante, duracaoMs);
        LOGGER.info("Compilacao .jasper concluida em {} ms | modelo={} | variante={} | arquivoSaida={}", duracaoMs, nomeArquivo, variante, arquivoJasper);
    }

    private static Path obterArquivoJasperCache(String nomeArquivoJrxml, boolean aplicarEstilos) {
        return DIRETORIO_CACHE.resolve(obterNomeArquivoJasperCache(nomeArquivoJrxml, aplicarEstilos));
    }

    private static Path obterArquivoJrxmlSimplificadoCache(String nomeArquivoJrxml) {
        return DIRETORIO_CACHE.resolve(obterNomeArquivoJrxmlSimplificadoCache(nomeArquivoJrxml));
    }

    private static String nomeVariante(boolean aplicarEstilos) {
        return aplicarEstilos ? VARIANTE_NORMAL : VARIANTE_SIMPLIFICADA;
    }

    private static String obterNomeArquivoJasperCache(String nomeArquivoJrxml, boolean aplicarEstilos) {
        // Removes every ".jrxml" occurrence, not just the suffix. For example, "vendas.jrxml"
        // gives "vendas.jasper" for the normal variant and "vendas_simplificada.jasper" for the
        // simplified one.
        String nomeBase = nomeArquivoJrxml.replace(".jrxml", "");
        return aplicarEstilos ? nomeBase + ".jasper" : nomeBase + SUFIXO_ARQUIVO_SIMPLIFICADA + ".jasper";
    }

    private static String obterNomeArquivoJrxmlSimplificadoCache(String nomeArquivoJrxml) {
        String nomeBase = nomeArquivoJrxml.replace(".jrxml", "");
        return nomeBase + SUFIXO_ARQUIVO_SIMPLIFICADA + ".jrxml";
    }

    private static boolean ehJrxmlGerado(String nomeArquivo) {
        // Treats draft and simplified files as derived, so warmup and subreport listing never
        // compile them as models of their own.
        return nomeArquivo.endsWith("_draft.jrxml") || nomeArquivo.endsWith(SUFIXO_ARQUIVO_SIMPLIFICADA + ".jrxml");
    }

    private static void limparDiretorioCache() throws IOException {
        if (!Files.exists(DIRETORIO_CACHE)) {
            return;
        }

        try (Stream<Path> caminhos = Files.walk(DIRETORIO_CACHE)) {
            // Reverse path order visits children before their parents, so each folder is already
            // empty when it is deleted; the cache root itself is deleted too.
            caminhos.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        }
    }

    private static Path resolverArquivoFonte(String nomeArquivo) {
        // The source directory is resolved again on every miss, so a change to the property after
        // startup takes effect.
        Path diretorioFonte = resolverDiretorioFonte();
        if (diretorioFonte == null) {
            return null;
        }
        // Returns the path even if no such file exists; the caller checks for existence.
        return diretorioFonte.resolve(nomeArquivo);
    }

    private static Path resolverDiretorioFonte() {
        // The system property wins only when it names an existing directory; otherwise the search
        // falls through to the candidates.
        String diretorioConfigurado = System.getProperty(PROPERTY_DIRETORIO_JASPER);
        if (diretorioConfigurado != null && !diretorioConfigurado.isBlank()) {
            Path caminho = Path.of(diretorioConfigurado);
            if (Files.isDirectory(caminho)) {
                return caminho;
            }
        }

        String userDir = System.getProperty("user.dir", ".");
        // The first existing directory wins, in order: a fixed absolute path, then three paths
        // relative to the working directory, the last one being a "Jasper" sibling of that
        // directory.
        Path[] candidatos = {
                Path.of("/Enterprise/Relatorios/Jasper"),
                Path.of(userDir, "Relatorios", "Jasper"),
                Path.of(userDir, "Jasper"),
                Path.of(userDir).resolve("..").resolve("Jasper").normalize()
        };

        for (Path candidato : candidatos) {
            if (Files.isDirectory(candidato)) {
                return candidato;
            }
        }

        return null;
    }

    /**
     * Retorna as metricas de compilacao coletadas para cada modelo e variante.
     *
     * @return lista de metricas de compilacao
     */
    public static List<CompilationMetricSnapshot> obterMetricasCompilacao() {
        // Sorting by model and then by variant gives a stable order regardless of the map's
        // iteration order.
        List<CompilationMetricSnapshot> metricas = new ArrayList<>();
        for (Map.Entry<String, CompilationStats> entry : ESTATISTICAS_COMPILACAO.entrySet()) {
            metricas.add(entry.getValue().snapshot());
        }
        metricas.sort(Comparator.comparing(CompilationMetricSnapshot::modelo).thenComparing(CompilationMetricSnapshot::variante));
        return metricas;
    }

    /**
     * Retorna um resumo de todas as metricas de compilacao realizadas.
     *
     * @return resumo com total de compilacoes, tempo total e media
     */
    public static MetricSummary obterResumoMetricas() {
        List<CompilationMetricSnapshot> metricas = obterMetricasCompilacao();
        long totalCompilacoes = 0;
        long totalDuracaoMs = 0;
        for (CompilationMetricSnapshot metrica : metricas) {
            totalCompilacoes += metrica.compilacoes();
            totalDuracaoMs += metrica.totalMs();
        }

        // The mean is weighted by count: A with 2 compiles totaling 300 ms and B with 1 compile of
        // 100 ms give 400 / 3 = 133 with integer division. Zero compiles yields 0 instead of
        // dividing by zero.
        long mediaGeralMs = totalCompilacoes == 0 ? 0 : totalDuracaoMs / totalCompilacoes;
        return new MetricSummary(totalCompilacoes, totalDuracaoMs, mediaGeralMs, metricas);
    }

    private static void registrarCompilacao(String nomeArquivo, String variante, long duracaoMs) {
        String chave = nomeArquivo + "|" + variante;
        // computeIfAbsent creates the entry atomically, so concurrent first compiles of the same
        // key share one CompilationStats.
        ESTATISTICAS_COMPILACAO.computeIfAbsent(chave, ignored -> new CompilationStats(nomeArquivo, variante))
                .registrar(duracaoMs);
    }

    /**
     * Resultado do warmup do cache no startup.
     */
    public record WarmupResult(
            boolean sucesso,
            int totalCompilados,
            long duracaoMs,
            String diretorioFonte) {
    }

    /**
     * Snapshot das metricas de compilacao para um modelo e variante especifica.
     */
    public record CompilationMetricSnapshot(
            String modelo,
            String variante,
            long compilacoes,
            long totalMs,
            long mediaMs,
            long menorMs,
            long maiorMs) {
    }

    /**
     * Resumo de todas as metricas de compilacao.
     */
    public record MetricSummary(
            long totalCompilacoes,
            long totalDuracaoMs,
            long mediaGeralMs,
            List<CompilationMetricSnapshot> metricas) {
    }

    /**
     * Running totals for one model and variant; menorMs starts at Long.MAX_VALUE so the first
     * sample always becomes the minimum.
     */
    private static final class CompilationStats {
        private final String modelo;
        private final String variante;
        private final AtomicLong totalMs = new AtomicLong();
        private final AtomicLong compilacoes = new AtomicLong();
        private final AtomicLong menorMs = new AtomicLong(Long.MAX_VALUE);
        private final AtomicLong maiorMs = new AtomicLong();

        private CompilationStats(String modelo, String variante) {
            this.modelo = modelo;
            this.variante = variante;
        }

        /**
         * Synchronized because the min and max updates are read-then-set steps that must not
         * interleave with another call.
         */
        private synchronized void registrar(long duracaoMs) {
            compilacoes.incrementAndGet();
            totalMs.addAndGet(duracaoMs);
            menorMs.set(Math.min(menorMs.get(), duracaoMs));
            maiorMs.set(Math.max(maiorMs.get(), duracaoMs));
        }

        /**
         * With no compilations it reports zeros rather than Long.MAX_VALUE as the minimum; the
         * mean truncates, so 3 compiles totaling 1000 ms give 333.
         */
        private CompilationMetricSnapshot snapshot() {
            long quantidade = compilacoes.get();
            long total = totalMs.get();
            long menor = quantidade == 0 ? 0 : menorMs.get();
            long maior = quantidade == 0 ? 0 : maiorMs.get();
            long media = quantidade == 0 ? 0 : total / quantidade;
            return new CompilationMetricSnapshot(modelo, variante, quantidade, total, media, menor, maior);
        }
    }
}
