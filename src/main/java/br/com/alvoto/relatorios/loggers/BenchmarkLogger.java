/*
 * Writes timing measurements and events to a log file through a java.util.logging Logger, and does
 * nothing while the monitor is off. inicializa must run first: it closes any earlier handlers,
 * sets the flag and, when enabled, creates the parent directories and attaches an appending
 * FileHandler with a one-line format. iniciaCheckpoint and finalizaCheckpoint share a concurrent
 * map of start times keyed by checkpoint name, so a duration is measured from a start to its
 * matching end. finaliza closes the handlers, clears the map and turns the flag off, while
 * obterLog reads the whole file back as text.
 */
package br.com.alvoto.relatorios.loggers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Registra métricas de performance e eventos de benchmarking em arquivo.
 */
public class BenchmarkLogger {

    private static final Logger LOGGER = Logger.getLogger(BenchmarkLogger.class.getName());

    /**
     * Volatile, so the unsynchronized logging methods see the value written by the synchronized
     * inicializa and finaliza.
     */
    private static volatile boolean monitorAtivado = false;
   /**
    * Maps checkpoint name to start time in milliseconds; starting the same name twice overwrites
    * the first start time.
    */
   private static final Map<String, Long> checkpoints = new ConcurrentHashMap<>();
    /**
     * Kept after finaliza, so obterLog can still read the file; it stays null until a call to
     * inicializa with the monitor on.
     */
    private static Path caminhoLog;

    private BenchmarkLogger() {
    }

    public static synchronized void inicializa(final String logFile, final boolean ativaMonitor) throws IOException {
        // Closing earlier handlers first keeps a repeated call from attaching a second
        // FileHandler, which would write every line twice.
        fecharHandlers();
        monitorAtivado = ativaMonitor;

        if (monitorAtivado) {
            caminhoLog = Paths.get(logFile).toAbsolutePath().normalize();
            final Path diretorioPai = caminhoLog.getParent();
            // getParent returns null only for a root path, which has no directory to create.
            if (diretorioPai != null) {
                Files.createDirectories(diretorioPai);
            }

            LOGGER.setLevel(Level.INFO);
            // Without this, records would also go to the parent logger's handlers, such as the
            // console.
            LOGGER.setUseParentHandlers(false);

            // The second argument appends, so earlier runs stay in the same file.
            final FileHandler fileHandler = new FileHandler(caminhoLog.toString(), true);
            fileHandler.setFormatter(new SimpleFormatter() {
                @Override
                public String format(final LogRecord record) {
                    // Produces "[date time] LEVEL: message" with the parameters filled in by
                    // MessageFormat, which also turns the doubled quotes in ''{0}'' into single
                    // quotes.
                    return String.format("[%1$tF %1$tT] %2$s: %3$s%n",
                            record.getMillis(),
                            record.getLevel(),
                            MessageFormat.format(record.getMessage(), record.getParameters()));
                }
            });

            LOGGER.addHandler(fileHandler);
            LOGGER.log(Level.INFO, "Benchmarking iniciado. Log será salvo em: {0}", caminhoLog);
        }
    }

    public static boolean estaAtivo() {
        return monitorAtivado;
    }

    public static void iniciaCheckpoint(final String checkpoint) {
        if (!monitorAtivado) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        checkpoints.put(checkpoint, startTime);
        LOGGER.log(Level.INFO, "Início do checkpoint ''{0}'' às {1} ms", new Object[] { checkpoint, startTime });
    }

    public static void finalizaCheckpoint(final String checkpoint) {
        if (!monitorAtivado) {
            return;
        }
        // Removing the entry means each start is matched by at most one end; a second end for the
        // same name takes the warning branch.
        final Long startTime = checkpoints.remove(checkpoint);
        if (startTime == null) {
            LOGGER.log(Level.WARNING, "Checkpoint ''{0}'' não foi iniciado.", checkpoint);
            return;
        }
        final long endTime = System.currentTimeMillis();
        final long duration = endTime - startTime;
        LOGGER.log(Level.INFO, "Fim do checkpoint ''{0}''. Duração: {1} ms", new Object[] { checkpoint, duration });
    }

    public static void registraEvento(final String descricaoEvento) {
        if (!monitorAtivado) {
            return;
        }
        LOGGER.log(Level.INFO, "Evento: {0}", descricaoEvento);
    }

    public static void registraDuracao(final String etapa, final long duracaoMs, final String detalhes) {
        if (!monitorAtivado) {
            return;
        }

        // Null or blank details leave out the trailing sentence instead of printing "null" or an
        // empty one.
        if (detalhes == null || detalhes.isBlank()) {
            LOGGER.log(Level.INFO, "Etapa ''{0}'' concluída em {1} ms", new Object[]{etapa, duracaoMs});
        } else {
            LOGGER.log(Level.INFO, "Etapa ''{0}'' concluída em {1} ms. {2}", new Object[]{etapa, duracaoMs, detalhes});
        }
    }

    public static synchronized void finaliza() {
        if (monitorAtivado) {
            // Logged before the handlers close, so this line still reaches the file.
            LOGGER.info("Benchmarking finalizado.");
        }
        fecharHandlers();
        checkpoints.clear();
        monitorAtivado = false;
    }

    /**
     * Not gated on the monitor flag, so it works after finaliza as long as the file exists.
     */
    public static String obterLog() {
        if (caminhoLog == null) {
            return "Log de benchmarking ainda não foi inicializado.";
        }
        if (!Files.exists(caminhoLog)) {
            return "Arquivo de log não encontrado: " + caminhoLog;
        }
        try {
            return Files.readString(caminhoLog);
        } catch (IOException ex) {
            return "Erro ao ler o log de benchmarking: " + ex.getMessage();
        }
    }

    private static void fecharHandlers() {
        // getHandlers returns an array, so removing handlers inside the loop is allowed; the
        // finally block closes and removes each handler even when flush throws.
        for (final Handler handler : LOGGER.getHandlers()) {
            try {
                handler.flush();
            } finally {
                handler.close();
                LOGGER.removeHandler(handler);
            }
        }
    }
}
