/*
 * Rewrites a JRXML report template and returns it as pretty-printed XML text, with logo parameters
 * and everything that depends on them stripped out. The passes run in a fixed order. Parameters
 * matching LOGO_MU_ are removed and their names recorded, then variables whose expression
 * references them are removed and recorded, then all image elements are removed. After that, any
 * element whose text references a recorded name loses its parent, and finally the colour
 * attributes are cleared. The reference pass needs the name sets filled by the first two passes,
 * so it must run after them.
 */
package br.com.alvoto.relatorios.renderer;

import java.io.File;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class PreProcessador {
    /**
     * matches() tests the whole name, so "LOGO_MU_TOPO" is caught but "XLOGO_MU_" is not.
     */
    private static final Pattern PADRAO_PARAMETROS_LOGO = Pattern.compile("LOGO_MU_.*");

    public static String removerElementosDesnecessarios(String caminhoJrxml) throws Exception {
        SAXReader reader = new SAXReader();
        // Impede a resolução de entidades externas e o carregamento de DTDs externos
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The source file is never written back; only the returned string carries the changes.
        Document document = reader.read(new File(caminhoJrxml));
        Element raiz = document.getRootElement();

        Set<String> parametrosRemovidos = new HashSet<>();
        Set<String> variaveisRemovidas = new HashSet<>();

        // 1. Remover <parameter> relacionados a LOGO_MU_
        List<Element> parametros = raiz.elements("parameter");
        // Only parameter elements that are direct children of the root are checked.
        for (Element param : parametros) {
            String nome = param.attributeValue("name");
            if (nome != null && PADRAO_PARAMETROS_LOGO.matcher(nome).matches()) {
                parametrosRemovidos.add(nome);
                param.detach();
            }
        }

        // 2. Remover <variable> que usam os parâmetros removidos
        List<Element> variaveis = raiz.elements("variable");
        for (Element var : variaveis) {
            Element expr = var.element("variableExpression");
            if (expr != null) {
                String conteudo = expr.getTextTrim();
                if (conteudo != null) {
                    for (String param : parametrosRemovidos) {
                        // Looks for the exact $P{name} token. A variable is recorded and detached
                        // at its first match, and the break stops further checks on the element
                        // that was just removed.
                        if (conteudo.contains("$P{" + param + "}")) {
                            variaveisRemovidas.add(var.attributeValue("name"));
                            var.detach();
                            break;
                        }
                    }
                }
            }
        }

        // 3. Remover todos os <image> e ajustar x dos textFields seguintes
        List<Node> imagens = document.selectNodes("//*[local-name()='image']");
        for (Node node : imagens) {
            if (node instanceof Element image) {
                Element parent = image.getParent();
                List<Element> filhos = parent.elements();
                // The index is read before detach, so the loop below starts at the position the
                // image held in the sibling list captured just above.
                int idx = filhos.indexOf(image);
                image.detach();

                // Corrigir x dos textFields seguintes à imagem
                for (int i = idx; i < filhos.size(); i++) {
                    Element filho = filhos.get(i);
                    if (filho != null && "textField".equals(filho.getName())) {
                        Element exprElem = filho.element("textFieldExpression");
                        if (exprElem != null) {
                            String expr = exprElem.getTextTrim();
                            if (expr.equals("$F{ParamNomeCliente}") || expr.equals("$F{ParamFilial}")) {
                                Element reportElement = filho.element("reportElement");
                                if (reportElement != null && reportElement.attribute("x") != null) {
                                    reportElement.addAttribute("x", "0");
                                }
                            }
                        }
                    }
                }
            }
        }

        // 4. Remover qualquer elemento que use parâmetros ou variáveis removidas
        List<Node> expressoes = document.selectNodes("//*[text()]");
        for (Node node : expressoes) {
            String texto = node.getText();
            boolean remover = parametrosRemovidos.stream().anyMatch(p -> texto.contains("$P{" + p + "}"))
                    || variaveisRemovidas.stream().anyMatch(v -> texto.contains("$V{" + v + "}"));
            // The null check skips the root element, which has no parent element to detach.
            if (remover && node.getParent() != null) {
                node.getParent().detach();
            }
        }

        // Remover atributos de cor de todos os elementos e de seus filhos
        List<Node> todos = document.selectNodes("//*");
        for (Node node : todos) {
            if (node instanceof Element elem) {
                removerAtributoSeExistir(elem, "forecolor");
                removerAtributoSeExistir(elem, "backcolor");
                removerAtributoSeExistir(elem, "lineColor");

                for (Element filho : elem.elements()) {
                    removerAtributoSeExistir(filho, "lineColor");
                    removerAtributoSeExistir(filho, "forecolor");
                    removerAtributoSeExistir(filho, "backcolor");
                }
            }
        }

        // Remover forecolor e backcolor das tags <style>
        List<Node> estilos = document.selectNodes("//style");
        for (Node node : estilos) {
            if (node instanceof Element style) {
                removerAtributoSeExistir(style, "forecolor");
                removerAtributoSeExistir(style, "backcolor");
            }
        }

        // Retornar o documento como string
        StringWriter writer = new StringWriter();
        // Pretty-printing re-indents the whole document, so the whitespace in the output differs
        // from the input file.
        OutputFormat format = OutputFormat.createPrettyPrint();
        XMLWriter xmlWriter = new XMLWriter(writer, format);
        xmlWriter.write(document);
        // Closing flushes the XMLWriter; only after this does the StringWriter hold the full text.
        xmlWriter.close();

        return writer.toString();
    }

    /**
     * A missing attribute is ignored, so any name can be requested on any element.
     */
    private static void removerAtributoSeExistir(Element elem, String nomeAtributo) {
        Attribute attr = elem.attribute(nomeAtributo);
        if (attr != null) {
            elem.remove(attr);
        }
    }
}
