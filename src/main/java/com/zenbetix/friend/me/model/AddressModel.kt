/*
 * Picker entry carrying a name, a code and a nested child list; the picker displays its name.
 */
package com.zenbetix.friend.me.model

import com.contrarywind.interfaces.IPickerViewData

class AddressModel : IPickerViewData {
    lateinit var name: String

    lateinit var code: String
    lateinit var cityList: List<AddressModel>

    override fun getPickerViewText(): String {
        return name
    }
}
