/*
 * Implements a one-argument text function by forwarding it to the container's bootstrap-armor
 * import.
 */
package com.cyvara.vpn

internal class ImportBootstrapArmorRef(private val receiver: AppContainer) : (String) -> Unit {
  override fun invoke(text: String) {
    receiver.importBootstrapArmor(text)
  }
}
