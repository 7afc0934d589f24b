/*
 * Runs once after Spring Boot startup as an ApplicationRunner bean: it warms the Jasper runtime,
 * then fills the central .jasper cache and logs the outcome along with per-model compile
 * statistics. Both warmups report failure through their result objects, which are only logged
 * here, and the second step runs whatever the first returned.
 */
package br.com.alvoto.relatorios.renderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class JasperCompiledCacheWarmupRunner implements ApplicationRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(JasperCompiledCacheWarmupRunner.class);

    @Override
    public void run(ApplicationArguments args) {
        LOGGER.info("Iniciando warmup da runtime Jasper");
        JasperRuntimeWarmup.WarmupResult resultadoRuntime = JasperRuntimeWarmup.aquecer();
        if (resultadoRuntime.sucesso()) {
            LOGGER.info("Warmup da runtime Jasper concluido em {} ms", resultadoRuntime.duracaoMs());
        } else {
            // The error is one argument beyond the placeholders; SLF4J prints a trailing Throwable
            // with its stack trace.
            LOGGER.warn("Warmup da runtime Jasper falhou em {} ms", resultadoRuntime.duracaoMs(), resultadoRuntime.erro());
        }

        LOGGER.info("Iniciando warmup do cache central de .jasper");
        JasperCompiledCache.WarmupResult resultado = JasperCompiledCache.aquecerCacheNoStartup();
        // Warmup does not clear the statistics map, so the summary covers every compilation
        // recorded so far in the process.
        JasperCompiledCache.MetricSummary resumoMetricas = JasperCompiledCache.obterResumoMetricas();
        if (resultado.sucesso()) {
            LOGGER.info("Warmup do cache central de .jasper concluido em {} ms | arquivosCompilados={} | diretorioFonte={} | tempoTotalCompilacaoMs={} | mediaGeralCompilacaoMs={}",
                    resultado.duracaoMs(), resultado.totalCompilados(), resultado.diretorioFonte(), resumoMetricas.totalDuracaoMs(), resumoMetricas.mediaGeralMs());
            registrarResumoMetricas(resumoMetricas);
            return;
        }

        LOGGER.warn("Warmup do cache central de .jasper nao foi concluido com sucesso em {} ms | diretorioFonte={} | tempoTotalCompilacaoMs={} | mediaGeralCompilacaoMs={}",
                resultado.duracaoMs(), resultado.diretorioFonte(), resumoMetricas.totalDuracaoMs(), resumoMetricas.mediaGeralMs());
        // Per-model statistics are logged on failure too, showing the compiles that finished
        // before the error.
        registrarResumoMetricas(resumoMetricas);
    }

    private void registrarResumoMetricas(JasperCompiledCache.MetricSummary resumoMetricas) {
        for (JasperCompiledCache.CompilationMetricSnapshot metrica : resumoMetricas.metricas()) {
            LOGGER.info("Media compilacao .jasper | modelo={} | variante={} | compilacoes={} | mediaMs={} | menorMs={} | maiorMs={} | totalMs={}",
                    metrica.modelo(), metrica.variante(), metrica.compilacoes(), metrica.mediaMs(), metrica.menorMs(), metrica.maiorMs(), metrica.totalMs());
        }
    }
}
