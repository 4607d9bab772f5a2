package ru.belbeza.mobile;

public final class R {
	public static final class drawable {
		public static final int ic_ls = 0x7f010000;
		public static final int ic_ls_header = 0x7f010001;
		public static final int ic_status = 0x7f010002;
	}

	public static final class style {
		public static final int LsTheme = 0x7f020000;
	}
}
