package br.com.alvoto.relatorios.config;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

import org.springframework.context.annotation.Configuration;

/**
 * Configuração do Swagger OpenAPI
 */
@OpenAPIDefinition(
    info = @Info(
        title = "Central de RelatÃ³rios AlvoTo - RenderizaÃ§Ã£o",
        version = "1.0",
        description = "DocumentaÃ§Ã£o da API para geraÃ§Ã£o de relatÃ³rios e benchmarking"
    )
)
@Configuration
public class SwaggerConfig {
    // A anotação @OpenAPIDefinition já cuida da configuração automática
}
