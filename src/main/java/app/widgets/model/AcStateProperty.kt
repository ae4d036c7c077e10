package app.widgets.model

/**
 * The acState properties the widget changes.
 */
enum class AcStateProperty(private val apiName: String) {
    ON("on"),
    TARGET_TEMPERATURE("targetTemperature");

    /**
     * The property's name in the pods API.
     */
    fun apiName(): String = apiName
}
