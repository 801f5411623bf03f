package ma.bipassistance.mobile

/* ─── modèle Plein Gasoil ─── */
data class FuelAssign(val driver: String, val from: String, val to: String)
