package renvirex.apps.pc.generated.resources

internal object Res {

  /**
   * Has no members, so Res.drawable offers nothing to reference.
   */
  internal object drawable
}
