package com.dalrario.imozana

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.site.Site

@RunWith(RobolectricTestRunner::class)
class UiTest {
    @Before fun up() { Site.start() }
    @After fun down() { Site.stop() }

    @Test fun errorTextChecksItsCasesInOrder() {
        val ctx = RuntimeEnvironment.getApplication()
        val s = { id: Int -> ctx.getString(id) }
        val said = "{\"code\":\"x\",\"message\":\"Du site\"}"
        // Code 0 counts as offline despite a message; 402 prefers the site's message; 401 ignores
        // it; a live call to an unknown route means feature unavailable; a "null" message falls
        // back to the generic text. The assertion message is the code.
        listOf(
            null to s(R.string.offline_text), Http.Result(0, said) to s(R.string.offline_text),
            Http.Result(402, said) to "Du site", Http.Result(402, "") to s(R.string.read_only_text),
            Http.Result(401, said) to s(R.string.session_expired),
            Http.request("GET", "app/inconnu") to s(R.string.feature_unavailable),
            Http.Result(404, said) to "Du site", Http.Result(500, "{\"message\":\"null\"}") to s(R.string.error_generic),
        ).forEach { (res, want) -> assertEquals("${res?.code}", want, Ui.errorText(ctx, res)) }
    }
}
