/*
 * Inherits all widget handling from WidgetProviderBase unchanged, under its own class name.
 */
package teq.qDial2013;

public class WidgetLargeProvider extends WidgetProviderBase {
}
