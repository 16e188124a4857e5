/*
 * Enumerates the editor's keyboard-bindable commands, each pairing a display title with a group
 * label (file, edit, layer, selection, view, tools, tool adjustments). The enum holds only labels.
 * Elsewhere, EditorTool.shortcutAction maps each tool onto one of these entries.
 */
package com.ixlatia.txgj.editor.ui

/**
 * Entries that share a group are declared next to each other, so iterating entries yields each
 * group as one unbroken run in declaration order.
 */
enum class EditorShortcutAction(val title: String, val group: String) {
    NewDocument("新建文档", "文件"),
    Open("打开图片", "文件"),
    PlaceImage("置入图片", "文件"),
    Save("保存文档", "文件"),
    Export("导出图片", "文件"),
    CloseDocument("关闭当前文档", "文件"),
    NextDocument("下一个文档", "文件"),
    PreviousDocument("上一个文档", "文件"),
    Undo("撤销", "编辑"),
    Redo("重做", "编辑"),
    Transform("变换图层", "编辑"),
    NewLayer("新建图层", "图层"),
    DuplicateLayer("复制图层", "图层"),
    RenameLayer("重命名图层", "图层"),
    SelectAll("全部选择", "选择"),
    ClearSelection("取消选择", "选择"),
    InvertSelection("反向选择", "选择"),
    Fit("适合窗口", "视图"),
    ActualSize("实际像素", "视图"),
    ZoomIn("放大", "视图"),
    ZoomOut("缩小", "视图"),
    TogglePanels("显示 / 隐藏面板", "视图"),
    Help("快捷键帮助", "视图"),
    ToolMove("移动工具", "工具"),
    ToolMarquee("选框工具", "工具"),
    ToolLasso("套索工具", "工具"),
    ToolWand("魔棒工具", "工具"),
    ToolCrop("裁剪工具", "工具"),
    ToolEyedropper("吸管工具", "工具"),
    ToolBrush("画笔工具", "工具"),
    ToolEraser("橡皮工具", "工具"),
    ToolClone("仿制图章", "工具"),
    ToolHeal("修复工具", "工具"),
    ToolText("文字工具", "工具"),
    ToolShape("形状工具", "工具"),
    ToolHand("抓手工具", "工具"),
    ToolZoom("缩放工具", "工具"),
    /**
     * These two cycle actions are what EllipseSelect and Ellipse map to in shortcutAction, instead
     * of a separate tool-select action.
     */
    CycleMarquee("切换矩形 / 椭圆选框", "工具调整"),
    CycleShape("切换矩形 / 椭圆形状", "工具调整"),
    BrushSmaller("减小画笔", "工具调整"),
    BrushLarger("增大画笔", "工具调整"),
    BrushSofter("减小画笔硬度", "工具调整"),
    BrushHarder("增大画笔硬度", "工具调整"),
    SwapColors("交换前景 / 背景色", "工具调整"),
    ResetColors("复位前景 / 背景色", "工具调整"),
}
