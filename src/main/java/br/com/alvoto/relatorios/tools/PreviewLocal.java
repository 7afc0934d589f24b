package br.com.alvoto.relatorios.tools;

import br.com.alvoto.relatorios.renderer.Renderizador;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Previa LOCAL de um relatorio (.jrxml) preenchido com dados de exemplo (.json),
 * gerando o PDF (ou HTML) e abrindo o resultado no aplicativo padrao do SO.
 *
 * <p>Se o JSON nao vier, a ferramenta tenta resolver pela convencao
 * (&lt;dir-jrxml&gt;\xmls-exemplo\&lt;CODIGO&gt;\&lt;CODIGO&gt;.json).
 *
 * <p>Modos de resolucao do JSON (quando omitido):
 * <ul>
 *   <li>padrao INTERATIVO: abre um SELETOR para o usuario escolher o JSON
 *       (janela de selecao, ou menu numerado em headless);</li>
 *   <li>{@code --auto}: sem prompt; usa a convencao &lt;CODIGO&gt;.json (ou o mais recente);</li>
 *   <li>{@code --no-open}: automatico (convencao), sem dialogo.</li>
 * </ul>
 *
 * <p>Uso:
 * <pre>
 *   PreviewLocal &lt;relatorio.jrxml&gt; [dados.json] [--html|--pdf] [--out arquivo] [--no-open] [--pick|--escolher] [--auto]
 * </pre>
 *
 * <p>O resumo (paginas, arquivo gerado) vai para System.out. Em caso de falha
 * na renderizacao termina com codigo 1.
 */
public final class PreviewLocal {

    private PreviewLocal() {
    }

    /**
     * Exits with code 2 on usage errors or missing input files, and with code 1 when rendering
     * yields no JasperPrint. Other exceptions propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        // --- argumentos ---
        String jrxmlArg = null, jsonArg = null, outArg = null;
        String formato = "pdf";
        boolean abrir = true;    // padrao: abre o arquivo gerado (e pergunta se nao vier JSON)
        boolean escolher = false; // --pick: forcar o seletor do JSON
        boolean auto = false;     // --auto: nao perguntar nada, usar convencao de pasta

        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--html" -> formato = "html";
                case "--pdf" -> formato = "pdf";
                case "--no-open", "--nao-abrir" -> abrir = false;
                case "--pick", "--escolher" -> escolher = true;
                case "--auto" -> auto = true;
                // If "--out" is the last argument, outArg stays null and a temp file is used.
                // Otherwise the next argument is always consumed, even when it starts with "--".
                case "--out" -> outArg = (++i < args.length) ? args[i] : null;
                default -> {
                    // Unknown flags only produce a warning. Positional arguments after the second
                    // are ignored silently.
                    if (a.startsWith("--")) {
                        System.err.println("[preview-local] argumento desconhecido: " + a);
                    } else if (jrxmlArg == null) {
                        jrxmlArg = a;
                    } else if (jsonArg == null) {
                        jsonArg = a;
                    }
                }
            }
        }
        // Sem .jrxml informado: abre a janela para o usuario ESCOLHER o .jrxml.
        // Cancelou o seletor -> mostra o uso e encerra.
        if (jrxmlArg == null || jrxmlArg.isBlank()) {
            // In headless mode escolherJrxml returns null, so this prints the usage and exits 2.
            File escolhido = escolherJrxml();
            if (escolhido == null) {
                uso();
                System.exit(2);
                return;
            }
            jrxmlArg = escolhido.getPath();
        }
        File jrxml = new File(jrxmlArg).getAbsoluteFile();
        if (!jrxml.isFile()) {
            System.err.println("[preview-local] JRXML nao encontrado: " + jrxml);
            System.exit(2);
            return;
        }

        // --- JSON ---
        // Se foi informado explicitamente, usa direto. Senao:
        //   - --auto ou --no-open: pela convencao (<dir>/xmls-exemplo/<COD>/<COD>.json);
        //   - padrao: abre o seletor para o usuario escolher o JSON.
        File json;
        if (jsonArg != null) {
            json = new File(jsonArg).getAbsoluteFile();
        } else if (auto || (!escolher && !abrir)) {
            // --auto, ou --no-open sem --pick: segue sem prompt.
            json = resolverJson(jrxml);
        } else {
            File escolhido = escolherJson(jrxml);
            // Cancelou o seletor -> cai na convencao automatica (<dir>/xmls-exemplo/<COD>/<COD>.json).
            json = escolhido != null ? escolhido : resolverJson(jrxml);
        }
        // json is null when the convention finds neither <CODIGO>.json nor any other .json.
        if (json == null || !json.isFile()) {
            System.err.println("[preview-local] JSON de dados nao encontrado.");
            System.err.println("  Informe o caminho explicitamente ou crie "
                    + jrxml.getParentFile() + File.separator + "xmls-exemplo"
                    + File.separator + nomeSemExtensao(jrxml) + File.separator
                    + nomeSemExtensao(jrxml) + ".json");
            System.exit(2);
            return;
        }

        // This is the whole file name without extension, not the "R" + 4 digits code used for the
        // example folder. For "R0123_vendas.jrxml" it is "R0123_vendas", while the folder searched
        // is "R0123".
        String codigo = nomeSemExtensao(jrxml);
        System.out.println("[preview-local] relatorio = " + codigo);
        System.out.println("[preview-local] jrxml     = " + jrxml);
        System.out.println("[preview-local] json      = " + json);
        System.out.println("[preview-local] formato   = " + formato);

        // --- renderiza ---
        Renderizador r = new Renderizador(jrxml.getPath(), json.getPath(), codigo);
        // The elapsed time covers filling plus export.
        long t0 = System.currentTimeMillis();
        JasperPrint jp = r.obterJasperPrint(true);
        if (jp == null) {
            System.err.println("[preview-local] FALHA: obterJasperPrint retornou null. Veja o log acima para a causa (compilacao/preenchimento).");
            System.exit(1);
            return;
        }

        // The temp file name is prefix + random part + suffix, for example "preview-R0123-…pdf".
        // The extension follows the chosen format.
        File saida = (outArg != null)
                ? new File(outArg).getAbsoluteFile()
                : File.createTempFile("preview-" + codigo + "-", "." + formato);

        // The stream is closed before abrir() runs, so the viewer opens a complete file.
        try (OutputStream os = new FileOutputStream(saida)) {
            if ("html".equals(formato)) {
                r.exportarParaHtml(jp, os);
            } else {
                r.exportarParaPdf(jp, os);
            }
        }

        System.out.println("[preview-local] paginas   = " + jp.getPages().size()
                + "  (tempo " + (System.currentTimeMillis() - t0) + " ms)");
        System.out.println("[preview-local] gerado    = " + saida);
        if (abrir) {
            abrir(saida);
        } else {
            System.out.println("[preview-local] (--no-open) nao abrindo automaticamente.");
        }
    }

    /* ==================== Escolha guiada do JSON ==================== */

    /**
     * Mostra um SELETOR (GUI quando ha tela; menu numerado no terminal quando
     * headless) para o usuario escolher o JSON de dados. Retorna {@code null} se o usuario
     * cancelar — neste caso o chamador cai no resolvedor automatico por convencao.
     *
     * <p>Pasta inicial da janela (em ordem): ultima salva; senao a pasta de exemplos do relatorio.
     */
    private static File escolherJson(File jrxml) {
        File dir = pastaExemplos(jrxml);
        // Without a display, the numbered terminal menu replaces the window.
        return GraphicsEnvironment.isHeadless() ? escolherJsonTerminal(dir) : escolherJsonGui(dir);
    }

    /** Janela de selecao (JFileChooser) — escolhe so .json e lembra a ultima pasta usada. */
    private static File escolherJsonGui(File dirInicial) {
        try {
            // The look-and-feel is set before the chooser is created, so the chooser picks it up.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignore) {
            // segue com o look-and-feel padrao
        }
        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setDialogTitle("Selecione o JSON de dados do relatorio");
        chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Arquivos JSON (*.json)", "json"));

        // The last saved folder wins over the report's example folder.
        File dirBase = dirSalvo(PREF_DIR_JSON);
        if (dirBase == null) dirBase = dirInicial;
        if (dirBase != null && dirBase.isDirectory()) {
            chooser.setCurrentDirectory(dirBase);
        }

        javax.swing.JFrame parent = janelaPai();
        int resultado;
        try {
            resultado = chooser.showOpenDialog(parent);
        } finally {
            // Disposing the anchor frame in finally releases it even if the dialog throws. A
            // leftover displayable frame would keep AWT from shutting down.
            parent.dispose();
        }

        // Only an approved selection is remembered. Cancel or close returns null.
        if (resultado == javax.swing.JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            File escolhido = chooser.getSelectedFile().getAbsoluteFile();
            salvarDir(PREF_DIR_JSON, escolhido);
            return escolhido;
        }
        System.out.println("[preview-local] selecao cancelada na janela.");
        return null;
    }

    /** Fallback de terminal: lista os .json numerados e le a escolha do usuario. */
    private static File escolherJsonTerminal(File dir) {
        File[] jsons = listarJsons(dir);
        // An empty or missing folder counts as a cancel, so the caller falls back to the
        // convention.
        if (jsons == null || jsons.length == 0) {
            System.out.println("[preview-local] nenhum .json encontrado em " + dir);
            return null;
        }
        System.out.println("Escolha o JSON de dados (" + dir + "):");
        for (int i = 0; i < jsons.length; i++) {
            System.out.printf("  [%d] %s%n", i + 1, jsons[i].getName());
        }
        System.out.print("Numero (Enter ou 0 cancela): ");
        System.out.flush();
        try {
            // The reader is left open, so System.in is not closed.
            java.io.BufferedReader leitor = new java.io.BufferedReader(
                    new java.io.InputStreamReader(System.in));
            String linha = leitor.readLine();
            if (linha == null || linha.isBlank()) return null;
            // Non-numeric text throws NumberFormatException, which the catch below treats as a
            // cancel.
            int n = Integer.parseInt(linha.trim());
            if (n < 1 || n > jsons.length) {
                System.out.println("[preview-local] opcao invalida; cancelado.");
                return null;
            }
            // The menu is 1-based and the array is 0-based.
            return jsons[n - 1].getAbsoluteFile();
        } catch (Exception e) {
            System.out.println("[preview-local] entrada invalida; cancelado.");
            return null;
        }
    }

    /** Chaves de preferencias com a ultima pasta usada em cada seletor. */
    private static final String PREF_DIR_JRXML = "ultimoDirJrxml";
    private static final String PREF_DIR_JSON = "ultimoDirJson";

    /**
     * Janela de selecao do .jrxml, usada quando a ferramenta e chamada sem o .jrxml.
     * Retorna {@code null} se nao houver tela ou se o usuario cancelar.
     */
    private static File escolherJrxml() {
        // There is no terminal fallback for the .jrxml. Headless always means no selection.
        if (GraphicsEnvironment.isHeadless()) return null; // sem tela: nao ha seletor
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignore) {
            // segue com o look-and-feel padrao
        }

        javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
        chooser.setDialogTitle("Selecione o relatorio (.jrxml)");
        chooser.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new javax.swing.filechooser.FileNameExtensionFilter(
                "Relatorios Jasper (*.jrxml)", "jrxml"));

        // Pasta inicial: ultimo relatorio aberto; senao a pasta Jasper padrao (ao lado do diretorio atual).
        File dir = dirSalvo(PREF_DIR_JRXML);
        if (dir == null) dir = dirPadraoJasper();
        if (dir != null && dir.isDirectory()) chooser.setCurrentDirectory(dir);

        javax.swing.JFrame parent = janelaPai();
        int resultado;
        try {
            resultado = chooser.showOpenDialog(parent);
        } finally {
            parent.dispose();
        }
        if (resultado == javax.swing.JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
            File escolhido = chooser.getSelectedFile().getAbsoluteFile();
            salvarDir(PREF_DIR_JRXML, escolhido);
            return escolhido;
        }
        System.out.println("[preview-local] nenhum .jrxml selecionado.");
        return null;
    }

    /** Ultima pasta salva sob a chave, se existir e ainda for um diretorio. */
    private static File dirSalvo(String chave) {
        // Preferences are stored per user under this package's node and persist between runs.
        String caminho = java.util.prefs.Preferences.userNodeForPackage(PreviewLocal.class)
                .get(chave, null);
        if (caminho == null) return null;
        File dir = new File(caminho);
        return dir.isDirectory() ? dir : null;
    }

    /** Lembra a pasta do arquivo escolhido (a propria, se for pasta; senao o pai). */
    private static void salvarDir(String chave, File arquivoEscolhido) {
        if (arquivoEscolhido == null) return;
        // A selected file stores its parent folder. A selected folder is stored as is.
        File dir = arquivoEscolhido.isDirectory() ? arquivoEscolhido : arquivoEscolhido.getParentFile();
        if (dir != null) {
            java.util.prefs.Preferences.userNodeForPackage(PreviewLocal.class)
                    .put(chave, dir.getAbsolutePath());
        }
    }

    /**
     * Janela ancora (sem decoracao, sempre no topo) usada como dona dos dialogos,
     * para que o dialogo abra por cima das outras janelas.
     */
    private static javax.swing.JFrame janelaPai() {
        javax.swing.JFrame parent = new javax.swing.JFrame();
        // The frame is visible, undecorated and always on top, so the dialog it owns comes up in
        // front.
        parent.setAlwaysOnTop(true);
        parent.setUndecorated(true);
        parent.setLocationRelativeTo(null);
        parent.setVisible(true);
        parent.toFront();
        return parent;
    }

    /** Pasta Jasper ao lado do diretorio atual, se existir; senao o proprio diretorio atual. */
    private static File dirPadraoJasper() {
        // Example: with user.dir "/proj/app", this tries "/proj/Jasper" and otherwise uses
        // "/proj/app".
        File userDir = new File(System.getProperty("user.dir"));
        File pai = userDir.getParentFile();
        if (pai != null) {
            File jasper = new File(pai, "Jasper");
            if (jasper.isDirectory()) return jasper;
        }
        return userDir;
    }

    /**
     * Pasta onde ficam os JSONs de exemplo do relatorio:
     * {@code <dir-jrxml>\xmls-exemplo\<CODIGO>\}; senao {@code <dir-jrxml>\xmls-exemplo\};
     * senao a pasta do proprio .jrxml.
     */
    private static File pastaExemplos(File jrxml) {
        File jasperDir = jrxml.getParentFile();
        File base = new File(jasperDir, "xmls-exemplo");
        // The subfolder is named after the short code, for example xmls-exemplo/R0123 for
        // "R0123_vendas.jrxml".
        File porCodigo = new File(base, codigoRelatorio(jrxml));
        if (porCodigo.isDirectory()) return porCodigo;
        // Fallback: a propria pasta xmls-exemplo (se nao houver subpasta pelo codigo).
        if (base.isDirectory()) return base;
        // Por ultimo, a pasta do proprio .jrxml.
        return jasperDir;
    }

    /** Codigo do relatorio a partir do nome do arquivo: prefixo "R" + 4 digitos, ou o nome inteiro se nao houver. */
    private static String codigoRelatorio(File arquivo) {
        String nome = nomeSemExtensao(arquivo);
        // Case-insensitive and uppercased: "r0042_final" gives "R0042", and "R00421" also gives
        // "R0042". A name without the prefix, such as "vendas", is returned unchanged.
        Matcher m = Pattern.compile("^(R\\d{4})", Pattern.CASE_INSENSITIVE).matcher(nome);
        return m.find() ? m.group(1).toUpperCase() : nome;
    }

    /** Lista os .json de uma pasta, ordenados por nome. */
    private static File[] listarJsons(File dir) {
        File[] arr = (dir != null && dir.isDirectory()) ? dir.listFiles((d, nome) -> nome.toLowerCase().endsWith(".json")) : null;
        // The case-insensitive name order fixes the numbering shown in the terminal menu.
        if (arr != null) Arrays.sort(arr, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return arr;
    }

    /**
     * Resolve o JSON dentro da pasta de exemplos do relatorio.
     *
     * <p>Criterio de escolha:
     * <ol>
     *   <li>o JSON de mesmo codigo do relatorio (&lt;CODIGO&gt;.json) ganha na hora;</li>
     *   <li>sem ele, usa o .json MAIS RECENTE da pasta.</li>
     * </ol>
     */
    private static File resolverJson(File jrxml) {
        File pasta = pastaExemplos(jrxml);

        // 1) JSON de mesmo codigo do relatorio (<CODIGO>.json) -> preferencia alta.
        File exato = new File(pasta, codigoRelatorio(jrxml) + ".json");
        // The exact-code file wins even when another .json is newer.
        if (exato.isFile()) return exato;

        // 2) Senao, o .json mais recente da pasta.
        File[] jsons = listarJsons(pasta);
        if (jsons != null && jsons.length > 0) {
            File maisRecente = jsons[0];
            for (File f : jsons) {
                // The comparison is strictly greater, so on equal timestamps the first file in
                // name order is kept.
                if (f.lastModified() > maisRecente.lastModified()) maisRecente = f;
            }
            return maisRecente;
        }
        return null;
    }

    private static String nomeSemExtensao(File f) {
        String nome = f.getName();
        int ponto = nome.lastIndexOf('.');
        // Only the last extension is removed: "a.b.jrxml" gives "a.b", and ".jrxml" gives "".
        return ponto < 0 ? nome : nome.substring(0, ponto);
    }

    /** Abre o arquivo no aplicativo padrao do SO. Falha nao derruba a exportacao. */
    private static void abrir(File arquivo) {
        try {
            if (!GraphicsEnvironment.isHeadless()
                    && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                // The file opens with whatever the OS associates with .pdf or .html.
                Desktop.getDesktop().open(arquivo);
            } else {
                System.out.println("[preview-local] ambiente sem desktop grafico; abra manualmente: " + arquivo);
            }
        } catch (Throwable t) {
            // Captura inclusive HeadlessException/NoClassDefFound; nao bloqueia a previa gerada.
            System.out.println("[preview-local] nao foi possivel abrir automaticamente ("
                    + t.getMessage() + "). Abra manualmente: " + arquivo);
        }
    }

    private static void uso() {
        System.err.println("Uso: PreviewLocal <relatorio.jrxml> [dados.json] [--pdf|--html] [--out arquivo] [--no-open] [--pick|--auto]");
        System.err.println("  - dados.json opcional. Sem ele e em modo interativo, abre um SELETOR (janela; ou menu no terminal).");
        System.err.println("  - --pick / --escolher: forca o seletor mesmo sem GUI obvia.");
        System.err.println("  - --auto: nao pergunta; usa a convencao <dir-jrxml>/xmls-exemplo/<COD>/<COD>.json (ou o .json mais recente).");
        System.err.println("  - --no-open: nao abre o resultado e nao pergunta (modo script -> convencao).");
        System.err.println("  - --pdf (padrao) ou --html ; --out: caminho do arquivo de saida.");
    }
}
