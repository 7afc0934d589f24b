package br.com.alvoto.relatorios.tools;

import br.com.alvoto.relatorios.renderer.Renderizador;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;

/**
 * Rasteriza paginas do relatorio para PNG, para CONFERIR visualmente o layout
 * sem precisar abrir o relatorio na tela.
 *
 * <p>Uso:
 * <pre>
 *   SnapshotLocal &lt;relatorio.jrxml&gt; &lt;dados.json&gt; &lt;dir-saida&gt; [--zoom 2.0] [--paginas 1,last|all|N,...]
 * </pre>
 * Gera {@code <dir-saida>/<CODIGO>_p<N>.png} para as paginas pedidas (padrao: 1 e a ultima).
 * O zoom alto ajuda a enxergar textos pequenos.
 */
public final class SnapshotLocal {

    private SnapshotLocal() {
    }

    public static void main(String[] args) throws Exception {
        String jrxmlArg = null, jsonArg = null, outArg = null, paginasArg = "1,last";
        float zoom = 2.0f;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                // A flag without a following value throws ArrayIndexOutOfBoundsException, and a
                // non-numeric zoom throws NumberFormatException. Both abort main.
                case "--zoom" -> zoom = Float.parseFloat(args[++i]);
                case "--paginas" -> paginasArg = args[++i];
                default -> {
                    if (a.startsWith("--")) System.err.println("[snapshot] argumento desconhecido: " + a);
                    else if (jrxmlArg == null) jrxmlArg = a;
                    else if (jsonArg == null) jsonArg = a;
                    else if (outArg == null) outArg = a;
                }
            }
        }
        if (jrxmlArg == null || jsonArg == null || outArg == null) {
            System.err.println("Uso: SnapshotLocal <relatorio.jrxml> <dados.json> <dir-saida> [--zoom 2.0] [--paginas 1,last|all]");
            System.exit(2);
            return;
        }

        File jrxml = new File(jrxmlArg).getAbsoluteFile();
        File json = new File(jsonArg).getAbsoluteFile();
        File dir = new File(outArg).getAbsoluteFile();
        if (!jrxml.isFile()) { System.err.println("[snapshot] JRXML nao encontrado: " + jrxml); System.exit(2); return; }
        if (!json.isFile()) { System.err.println("[snapshot] JSON nao encontrado: " + json); System.exit(2); return; }
        // mkdirs also creates missing parent folders. Only a failed creation stops the run.
        if (!dir.isDirectory() && !dir.mkdirs()) { System.err.println("[snapshot] nao foi possivel criar o diretorio: " + dir); System.exit(2); return; }

        String codigo = nomeSemExtensao(jrxml);
        Renderizador r = new Renderizador(jrxml.getPath(), json.getPath(), codigo);
        JasperPrint jp = r.obterJasperPrint(true);
        if (jp == null) {
            System.err.println("[snapshot] FALHA: obterJasperPrint retornou null.");
            System.exit(1);
            return;
        }

        int total = jp.getPages().size();
        System.out.println("[snapshot] paginas = " + total);

        for (int pagina : paginas(paginasArg, total)) {
            // printPageToImage takes a 0-based index, while pagina is 1-based. A zoom of 2.0
            // doubles the pixel width and height.
            BufferedImage img = (BufferedImage) JasperPrintManager.printPageToImage(jp, pagina - 1, zoom);
            // Example: "R0001_p3.png". An existing file with that name is overwritten.
            File saida = new File(dir, codigo + "_p" + pagina + ".png");
            ImageIO.write(img, "png", saida);
            System.out.println("[snapshot] " + saida + " (" + img.getWidth() + "x" + img.getHeight() + ")");
        }
    }

    /** Expande a spec de paginas: N, "last", "all" ou lista separada por virgula -> indices 1-based, validos. */
    private static List<Integer> paginas(String spec, int total) {
        List<Integer> out = new ArrayList<>();
        // "all" is case-insensitive. With total 0 the list is empty and no image is written.
        if ("all".equalsIgnoreCase(spec)) {
            for (int i = 1; i <= total; i++) out.add(i);
            return out;
        }
        for (String parte : spec.split(",")) {
            String p = parte.trim();
            if (p.isEmpty()) continue;
            // "last" maps to total. A non-numeric entry throws NumberFormatException. Out-of-range
            // pages are dropped, and repeats keep their first position. Example: "2,last,2" with 5
            // pages gives [2, 5].
            int n = "last".equalsIgnoreCase(p) ? total : Integer.parseInt(p);
            if (n >= 1 && n <= total && !out.contains(n)) out.add(n);
        }
        // If nothing valid remains, page 1 is used. For example, "9" with 3 pages gives [1]; with
        // total 0 the list stays empty.
        if (out.isEmpty() && total > 0) out.add(1);
        return out;
    }

    private static String nomeSemExtensao(File f) {
        String nome = f.getName();
        int ponto = nome.lastIndexOf('.');
        return ponto < 0 ? nome : nome.substring(0, ponto);
    }
}
