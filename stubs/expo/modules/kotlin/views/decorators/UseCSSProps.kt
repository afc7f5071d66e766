// Stand-in for Expo's UseCSSProps: the renderer, absent here, applies the CSS style props.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() {}
