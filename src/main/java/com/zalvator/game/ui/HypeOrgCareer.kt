/*
 * Maps an organization kind and division to its ordered list of rank names and resolves a rank
 * index to its display name. Kinds without ranks yield an empty array, so name() falls back to
 * "Sem patente" for them.
 */
package com.zalvator.game.ui

/**
 * Patentes por tipo de organização e divisão. Tipos sem lista retornam array
 * vazio.
 */
object HypeOrgCareer {

    /**
     * The array index is the grade, so military grade 0 is "Recruta" and grade 8 "Capitão"; name()
     * returns "Sem patente" for grade 9 or any negative grade because getOrNull yields null.
     */
    private val military =
        arrayOf("Recruta", "Soldado", "Cabo", "3º Sargento", "2º Sargento", "1º Sargento", "Subtenente", "Tenente", "Capitão")
    private val civil =
        arrayOf("Estagiário", "Agente", "Investigador", "Escrivão", "Inspetor", "Delegado", "Delegado Regional", "Diretor", "Delegado-Geral")
    private val federal =
        arrayOf("Aluno", "Policial 3ª Classe", "Policial 2ª Classe", "Policial 1ª Classe", "Classe Especial", "Chefe de Equipe", "Chefe de Delegacia", "Superintendente", "Diretor-Geral")
    private val medical =
        arrayOf("Socorrista", "Técnico", "Enfermeiro", "Médico", "Coordenador")
    private val criminal =
        arrayOf("Novato", "Soldado", "Gerente", "Braço direito")
    private val mechanic =
        arrayOf("Aprendiz", "Auxiliar", "Mecânico", "Mecânico sênior", "Chefe de oficina")

    /** Patentes da divisão (na ordem do `grade`); vazio se o tipo não tem patentes. */
    fun grades(kind: Int, division: Int): Array<String> = when (kind) {
        // Kind 1 picks its list by division: 2 gives civil, 5 gives federal, and any other
        // division, including unknown ones, gives military.
        1 -> when (division) {
            2 -> civil
            5 -> federal
            else -> military
        }
        2 -> medical
        3 -> criminal
        4 -> mechanic
        else -> emptyArray()
    }

    /** Nome legível da patente N desta divisão, ou "Sem patente" se fora da lista. */
    fun name(kind: Int, division: Int, grade: Int): String =
        grades(kind, division).getOrNull(grade) ?: "Sem patente"
}
