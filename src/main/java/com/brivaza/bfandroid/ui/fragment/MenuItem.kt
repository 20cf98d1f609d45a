package com.brivaza.bfandroid.ui.fragment

import android.net.Uri
import com.brivaza.bfsdk.models.appconfig.BFSetting

/**
 * A row of the menu: a group header or an item.
 */
abstract class MenuBaseItem(val title: String?)

/**
 * A menu item opens either its setting's screen or its link.
 */
class MenuItem(title: String?, val link: Uri?, val setting: BFSetting?) : MenuBaseItem(title)

/**
 * Unlike an item's title, a group's title cannot be null.
 */
class MenuGroup(title: String, val items: ArrayList<MenuItem>) : MenuBaseItem(title)
