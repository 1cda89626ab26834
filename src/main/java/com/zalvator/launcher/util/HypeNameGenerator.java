/*
 * Builds random display names by joining one entry from a first-name table and one from a
 * last-name table with an underscore; the shared Random is the only state, and callers just invoke
 * generate().
 */
package com.zalvator.launcher.util;

import androidx.annotation.NonNull;

import java.util.Random;

public final class HypeNameGenerator {
    /**
     * One shared generator for the whole process, so repeated calls do not reseed, and two calls
     * can still return the same name.
     */
    private static final Random RANDOM = new Random();
    /**
     * Holds 100 entries, which together with the 100 surnames gives 10,000 possible results;
     * "Cauã" is the one entry with a non-ASCII letter, so results are not always plain ASCII.
     */
    private static final String[] FIRST_NAMES = {
            "Lucas", "Gabriel", "Miguel", "Arthur", "Bernardo", "Rafael", "Heitor",
            "Davi", "Lorenzo", "Theo", "Pedro", "Samuel", "Enzo", "Nicolas",
            "Guilherme", "Matheus", "Felipe", "Henrique", "Leonardo", "Daniel",
            "Gustavo", "Vinicius", "Eduardo", "Bruno", "Rodrigo", "Carlos",
            "Fernando", "Diego", "Marcos", "Andre", "Ricardo", "Thiago",
            "Alexandre", "Caio", "Igor", "Joao", "Paulo", "Victor", "Marcelo",
            "Renato", "Roberto", "Jorge", "Hugo", "Murilo", "Otavio", "Luan",
            "Nathan", "Bryan", "Cauã", "Raul",
            "Maria", "Ana", "Julia", "Isabella", "Sofia", "Helena", "Valentina",
            "Laura", "Alice", "Manuela", "Camila", "Beatriz", "Larissa",
            "Mariana", "Gabriela", "Leticia", "Isadora", "Juliana", "Amanda",
            "Carolina", "Fernanda", "Bruna", "Bianca", "Vitoria", "Natalia",
            "Patricia", "Rafaela", "Tatiana", "Vanessa", "Priscila", "Luana",
            "Yasmin", "Raquel", "Renata", "Sabrina", "Daniela", "Melissa",
            "Eloisa", "Clarice", "Aurora", "Elisa", "Marina", "Lorena",
            "Cecilia", "Heloisa", "Clara", "Livia", "Agatha", "Emanuella",
            "Antonella"
    };
    /**
     * Holds 100 entries, indexed independently of the first-name table.
     */
    private static final String[] LAST_NAMES = {
            "Silva", "Santos", "Oliveira", "Souza", "Pereira", "Costa", "Rodrigues",
            "Almeida", "Nascimento", "Lima", "Araujo", "Fernandes", "Carvalho",
            "Gomes", "Martins", "Rocha", "Ribeiro", "Alves", "Monteiro", "Mendes",
            "Barros", "Freitas", "Barbosa", "Pinto", "Moura", "Cavalcanti",
            "Dias", "Castro", "Campos", "Cardoso", "Moreira", "Nunes", "Teixeira",
            "Vieira", "Lopes", "Correia", "Machado", "Medeiros", "Batista",
            "Ramos", "Peixoto", "Siqueira", "Azevedo", "Ferreira", "Melo",
            "Andrade", "Fonseca", "Nogueira", "Cunha", "Miranda", "Duarte",
            "Rezende", "Sampaio", "Lacerda", "Tavares", "Borges", "Santana",
            "Magalhaes", "Coelho", "Pacheco", "Aguiar", "Prado", "Vasconcelos",
            "Farias", "Queiroz", "Alencar", "Brito", "Dantas", "Guimaraes",
            "Leal", "Amaral", "Carneiro", "Salazar", "Vargas", "Toledo", "Moraes",
            "Macedo", "Mesquita", "Valente", "Pessoa", "Braga", "Rangel",
            "Xavier", "Figueiredo", "Coutinho", "Viana", "Serra", "Quadros",
            "Barreto", "Pires", "Assis", "Marques", "Mattos", "Maia", "Rios",
            "Paiva", "Cruz", "Fontes", "Serrano", "Abreu"
    };

    /**
     * Only the static method is meant to be used, so instances are blocked.
     */
    private HypeNameGenerator() {}

    @NonNull
    public static String generate() {
        // nextInt(length) returns 0 to length-1, so both indexes are always in range; for example
        // indexes 0 and 0 give "Lucas_Silva".
        return FIRST_NAMES[RANDOM.nextInt(FIRST_NAMES.length)]
                + "_"
                + LAST_NAMES[RANDOM.nextInt(LAST_NAMES.length)];
    }
}
