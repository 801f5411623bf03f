package ma.bipassistance.mobile

/* ─── modèle Plein Gasoil ─── */
private data class FuelAssign(val driver: String, val from: String, val to: String)
