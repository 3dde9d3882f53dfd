package com.zenbetix.friend.common

import androidx.fragment.app.Fragment

/**
 *@包名：com.zenbetix.friend.common
 *@类名：BaseFragment
 */
open class BaseFragment : Fragment()
