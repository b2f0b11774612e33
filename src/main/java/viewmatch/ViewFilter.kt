/*
 * One query, matchesAnyClass, which answers for a given View with a Boolean.
 */
package viewmatch

import android.view.View

interface ViewFilter {
  fun matchesAnyClass(view: View): Boolean
}
