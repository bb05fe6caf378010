/*
 * Classifies each draft field and tallies the results. summary builds each field's id and
 * assistance id, asks state for one of four states, and adds each result to one counter in Count.
 * Count's readyForReview is true only when no field is missing.
 */
package com.valnozo.nativeapp

/**
 * Guidance state for the fields of the official-draft screen.
 *
 * A field-level or material-level assistance grant marks the field as assisted regardless of its
 * local value; otherwise a non-blank value is complete and a blank one is missing or optional.
 */
internal object GuidedFormRules {
    enum class State { COMPLETE, ASSISTANCE, MISSING, OPTIONAL }

    data class Field(
        val materialKey: String,
        val fieldKey: String,
        val required: Boolean = true
    )

    data class Count(
        val complete: Int,
        val assistance: Int,
        val missing: Int,
        val optional: Int
    ) {
        /**
         * Equals fields.size after summary, since every field lands in exactly one counter.
         */
        val total: Int get() = complete + assistance + missing + optional
        val readyForReview: Boolean get() = missing == 0
    }

    /**
     * Must match the key form used in the assistance set passed to summary, or field-level grants
     * are not found.
     */
    fun assistanceId(material: String, field: String) =
        "field_assist:${OfficialDraftRules.fieldId(material, field)}"

    fun state(
        value: String?,
        fieldAssist: Boolean,
        materialAssist: Boolean,
        required: Boolean
    ): State = when {
        // Checked first, so an assisted field counts as assisted even when a value is filled in.
        fieldAssist || materialAssist -> State.ASSISTANCE
        !value.isNullOrBlank() -> State.COMPLETE
        // Only null or blank values reach this branch; for example, a required field holding "  "
        // is MISSING.
        required -> State.MISSING
        else -> State.OPTIONAL
    }

    fun summary(
        fields: List<Field>,
        values: Map<String, String>,
        assistance: Set<String>,
        assistedMaterials: Set<String>
    ): Count {
        var complete = 0
        var assisted = 0
        var missing = 0
        var optional = 0
        fields.forEach { field ->
            val fieldId = OfficialDraftRules.fieldId(field.materialKey, field.fieldKey)
            when (
                state(
                    value = values[fieldId],
                    fieldAssist = assistanceId(field.materialKey, field.fieldKey) in assistance,
                    materialAssist = field.materialKey in assistedMaterials,
                    required = field.required
                )
            ) {
                State.COMPLETE -> complete += 1
                State.ASSISTANCE -> assisted += 1
                State.MISSING -> missing += 1
                State.OPTIONAL -> optional += 1
            }
        }
        return Count(complete, assisted, missing, optional)
    }
}
