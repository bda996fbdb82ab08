package tv.vhx

import com.google.gson.JsonParser
import java.io.File
import java.net.BindException
import java.net.URI
import tv.vhx.stub.ApiStubServer

/**
 * Starts the stub API server on stubs/data.json, at the port of the app's api_base_url, once for
 * the whole test run.
 */
object ApiStub {
    fun start() {
        val port = URI(VHXApplication.getContext().getString(R.string.api_base_url)).port
        try {
            ApiStubServer(JsonParser().parse(File("stubs/data.json").readText()).asJsonObject, port).start()
        } catch (e: BindException) {
            // Already serving: another test class started it.
        }
    }
}
