package br.com.alvoto.relatorios.renderer;

import java.io.IOException;
import java.io.Writer;

/**
 * Repassa tudo ao writer envolvido e o esvazia (flush) a cada {@code intervalo} caracteres, para
 * que o HTML chegue ao navegador enquanto e gerado. close() apenas esvazia: o writer envolvido
 * continua aberto para quem o criou.
 */
class FlushingWriter extends Writer {

    private final Writer destino;
    private final int intervalo;
    private int pendentes;

    FlushingWriter(Writer destino, int intervalo) {
        this.destino = destino;
        this.intervalo = intervalo;
    }

    @Override
    public void write(char[] buffer, int inicio, int tamanho) throws IOException {
        destino.write(buffer, inicio, tamanho);
        pendentes += tamanho;
        if (pendentes >= intervalo) {
            flush();
        }
    }

    @Override
    public void flush() throws IOException {
        pendentes = 0;
        destino.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
