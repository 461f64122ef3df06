/*
 * A plain Fragment subclass with no added behavior, for fragments to extend.
 */
package com.evdefen.mangodisplay.Fragments

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment()
