/*
 * The consent kinds the SDK opens sessions for; raw is the string sent to the server.
 */
package ng.netapps.kycinsight.networking

enum class ConsentType(val raw: String) {
    NIN("nin"),
    DRIVERS_LICENSE("drivers_license"),
    INTERNATIONAL_PASSPORT("international_passport"),
}
