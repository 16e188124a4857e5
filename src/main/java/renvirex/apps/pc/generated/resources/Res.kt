package renvirex.apps.pc.generated.resources

public object Res {

  /**
   * Each member is an extension on Res.drawable (Drawable0_jvmMain.kt), e.g. Res.drawable.txgj_logo.
   */
  public object drawable

  /**
   * Each member is an extension on Res.string (String0_jvmMain.kt), e.g. Res.string.action_cancel.
   */
  public object string
}
