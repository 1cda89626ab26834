/*
 * Sorts people by name, ignoring case, by comparing lowercased names.
 */
package com.zalvator.game.ui

class PeopleNameComparator : Comparator<HypePhoneWa.Person> {
    override fun compare(a: HypePhoneWa.Person, b: HypePhoneWa.Person): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
