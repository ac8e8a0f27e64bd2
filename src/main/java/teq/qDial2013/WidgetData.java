/*
 * Describes one placed widget: its ID, the code of the page it shows and its style, plus the page
 * it currently displays. The style, numbered 1 to 10, picks the layout, the contact slots per page
 * and the prefix used to look up view IDs by name; an unknown style gives 0 or an empty string.
 * Save and Read_v1 use the same order of three ints.
 */
package teq.qDial2013;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WidgetData {
	public static final int STYLE_3X2B = 1;
	public static final int STYLE_3X3B = 2;
	public static final int STYLE_4X2B = 3;
	public static final int STYLE_4X3B = 4;
	public static final int STYLE_4X4B = 5;
	public static final int STYLE_5X2B = 6;
	public static final int STYLE_5X4B = 7;
	public static final int STYLE_5X5B = 8;
	public static final int STYLE_4X5B = 9;
	public static final int STYLE_5X6B = 10;

	/**
	 * Not written by Save, so it is lost when the data is read back and starts again at 0.
	 */
	public int CurrentPageNo = 0;
	private int widgetId;
	private int pageCode;
	private int styleId;

	public int GetWidgetID() {
		return widgetId;
	}

	public int GetPageCode() {
		return pageCode;
	}

	public int GetStyleID() {
		return styleId;
	}

	public WidgetData() {
	}

	public WidgetData(int wid, int pageCode, int style) {
		widgetId = wid;
		this.pageCode = pageCode;
		styleId = style;
	}

	public int GetLayout() {
		return styleId == STYLE_3X2B ? R.layout.appwidget_3x2b
				: styleId == STYLE_3X3B ? R.layout.appwidget_3x3b
						: styleId == STYLE_4X2B ? R.layout.appwidget_4x2b
								: styleId == STYLE_4X3B ? R.layout.appwidget_4x3b
										: styleId == STYLE_4X4B ? R.layout.appwidget_4x4b
												: styleId == STYLE_4X5B ? R.layout.appwidget_4x5b
														: styleId == STYLE_5X2B ? R.layout.appwidget_5x2b
																: styleId == STYLE_5X4B ? R.layout.appwidget_5x4b
																		: styleId == STYLE_5X5B ? R.layout.appwidget_5x5b
																				: styleId == STYLE_5X6B ? R.layout.appwidget_5x6b : 0;
	}

	/**
	 * Each count is the product of the two numbers in the style name, so STYLE_4X3B gives 12.
	 */
	public int GetContactsCountPerPage() {
		return styleId == STYLE_3X2B ? 6
				: styleId == STYLE_3X3B ? 9 : styleId == STYLE_4X2B ? 8 : styleId == STYLE_4X3B ? 12 : styleId == STYLE_4X4B ? 16 : styleId == STYLE_4X5B ? 20 : styleId == STYLE_5X2B ? 10
						: styleId == STYLE_5X4B ? 20 : styleId == STYLE_5X5B ? 25 : styleId == STYLE_5X6B ? 30 : 0;
	}

	/**
	 * The prefix is joined with names such as btnOpen or frame1 to find R.id fields by reflection
	 * in the widget provider.
	 */
	public String GetResIDKey() {
		return styleId == STYLE_3X2B ? "wid_3x2b_"
				: styleId == STYLE_3X3B ? "wid_3x3b_"
						: styleId == STYLE_4X2B ? "wid_4x2b_"
								: styleId == STYLE_4X3B ? "wid_4x3b_"
										: styleId == STYLE_4X4B ? "wid_4x4b_"
												: styleId == STYLE_4X5B ? "wid_4x5b_"
														: styleId == STYLE_5X2B ? "wid_5x2b_"
																: styleId == STYLE_5X4B ? "wid_5x4b_"
																		: styleId == STYLE_5X5B ? "wid_5x5b_" : styleId == STYLE_5X6B ? "wid_5x6b_" : "";
	}

	public void Save(DataOutputStream dos) throws IOException {
		dos.writeInt(GetWidgetID());
		dos.writeInt(GetPageCode());
		dos.writeInt(GetStyleID());
	}

	/**
	 * Only version 1 is understood; any other version reads nothing and leaves the fields as they
	 * were.
	 */
	public void Read(DataInputStream dis, int version) throws IOException {
		if (version == 1) {
			Read_v1(dis);
		}
	}

	private void Read_v1(DataInputStream dis) throws IOException {
		widgetId = dis.readInt();
		pageCode = dis.readInt();
		styleId = dis.readInt();
	}
}
