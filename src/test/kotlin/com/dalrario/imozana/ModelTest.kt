/*
 * Parses AppConfig and Me from JSON with whole sections left out and checks the defaults each
 * field falls back to. Blank hosts are dropped. Menu entries without a url and native entries with
 * an unknown id are left out. A member with no agency still reads as writable.
 */
package com.dalrario.imozana

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class ModelTest {
    @Test fun configWithSectionsMissing() {
        val c = AppConfig.parse(JSONObject("""{"links":{"login":"L"},"hosts":["a.test",""]}"""))
        assertEquals(listOf("", "L", "", "", ""), listOf(c.name, c.link("login"), c.link("demo"), c.storeUrl, c.supportEmail))
        assertEquals(listOf("a.test"), c.hosts)
        assertTrue(c.minVersionCode == 0 && !c.push && c.explore == null)
    }

    @Test fun meWithSectionsMissing() {
        val m = Me.parse(JSONObject("""{"menu":[{"id":"a","label":"A","url":"u"},{"id":"b","label":"B"}],
            "native":[{"id":"impayes"},{"id":"inconnu"}]}"""))
        assertEquals(listOf("IZ", "", "", ""), listOf(m.initials, m.displayName, m.subscriptionStatus, m.subscriptionPlan))
        assertTrue(m.writable && m.agence == null && m.agences.isEmpty() && m.groups.isEmpty())
        assertEquals(listOf("a"), m.menu.map { it.id })
        assertEquals(listOf("impayes"), m.native.map { it.id })
    }
}
