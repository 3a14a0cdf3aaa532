/*
 * Defines five VPN states, with NoServer sitting alongside the connection stages.
 */
package club.dorbedex.vpn

enum class VpnState { Disconnected, Connecting, Verifying, Connected, NoServer }
