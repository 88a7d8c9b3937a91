/*
 * Reports the resource base URL as a resource_domain event.
 */
package sdk.runtime

internal object ResourceDomainReporter : (String) -> Unit {
    override fun invoke(baseUrl: String) {
        LiveRuntime.reportEvent("resource_domain", mapOf("resourceBaseUrl" to baseUrl))
    }
}
