package com.dralalor.placago;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int fondo = 0x7f050044;
    public static int icono_fondo = 0x7f050049;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int icono_frente = 0x7f0c0001;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int archivo_grande = 0x7f0e001d;
    public static int compra_error = 0x7f0e0037;
    public static int guardado = 0x7f0e003d;
    public static int mandar_con = 0x7f0e003e;
    public static int sin_video = 0x7f0e0055;
  }
  public static final class style {
    private style() {}

    public static int Tema = 0x7f0f00bc;
  }
  public static final class xml {
    private xml() {}

    public static int archivos = 0x7f110000;
  }
}
