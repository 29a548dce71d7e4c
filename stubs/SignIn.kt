// Stand-in for the sign-in service: the user named by the page address's `user` query parameter is
// signed in; nothing else signs in.
package standin

fun signedInUser(url: String) = Regex("[?&]user=([^&#]+)").find(url)?.groupValues?.get(1)
