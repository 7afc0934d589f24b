/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package.
 */
package br.com.alvoto.relatorios;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class App {
	public static void main(String[] args) {
		SpringApplication.run(App.class, args);
	}
}
