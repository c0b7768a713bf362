/*
 * The kinds of widget field the engine validates; TEXT takes only the generic required check.
 */
package ng.netapps.kycinsight.models

enum class FieldKind {
    TEXT,
    EMAIL,
    NUMBER,
    URL,
    TIME,
    FILE,
    IMAGE,
    LIVENESS,
    SYS_SELECT,
    NIN_CONSENT,
    DRIVERS_LICENSE_CONSENT,
    PASSPORT_CONSENT,
    CAC_BUSINESS_LOOKUP,
}
