package br.ia.scanprovanativo;

public final class R {
  private R() {}

  public static final class id {
    private id() {}
    public static int screenLogin   = 2131231141;  // ScrollView
    public static int header        = 2131230960;  // LinearLayout
    public static int tvOla         = 2131231251;  // TextView
    public static int edUsuario     = 2131230917;  // EditText
    public static int edSenha       = 2131230915;  // EditText
    public static int btnEntrar     = 2131230826;  // Button Entrar
    public static int btnEntrarToken= 2131230827;
    public static int edToken       = 2131230916;
    public static int loading       = 2131230998;
    public static int loadingText   = 2131230999;

    // Home
    public static int screenHome    = 2131231140;
    public static int btnQrHome     = 2131230831;
    public static int cardEscanear  = 2131230841;
    public static int cardHistorico = 2131230842;
    public static int boxAlunoVinculo = 2131230821;
    public static int btnVincularAluno = 2131230836;
    public static int tvVincStatus  = 2131231252;
    public static int btnDigitarId  = 2131230825;
    public static int btnSair       = 2131230833;

    // QR
    public static int screenQr      = 2131231142;
    public static int previewQr     = 2131231115;
    public static int btnTorchQr    = 2131230835;
    public static int btnCapturar   = 2131230823;
    public static int statusQr      = 2131231196;

    // Detect
    public static int screenDetect  = 2131231138;
    public static int previewDetect = 2131231114;
    public static int imgOverlay    = 2131230976;
    public static int guiaMoldura   = 2131230959;
    public static int cardInfoDetect = 2131230844;
    public static int btnTorchDetect= 2131230834;
    public static int btnCancelarDetect = 2131230822;
    public static int btnConfirmar  = 2131230824;
    public static int statusDetect  = 2131231195;

    // Confirm
    public static int screenConfirm = 2131231137;
    public static int cardInfoConfirm = 2131230843;
    public static int btnReScan     = 2131230832;

    // Result
    public static int screenResult  = 2131231143;
    public static int resultAluno   = 2131231122;
    public static int resultNota    = 2131231124;
    public static int resultInfo    = 2131231123;
    public static int answersContainer = 2131230800;
    public static int btnProximo    = 2131230830;

    // Histórico
    public static int screenHistory = 2131231139;
    public static int histContainer = 2131230964;
    public static int btnHistAtualizar = 2131230828;
    public static int btnHistVoltar = 2131230829;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main = 2131427356;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
  }

  public static final class color {
    private color() {}
    public static int black       = 2131034148;
    public static int primary     = 2131034880;
    public static int primary_dark= 2131034881;
    public static int bg          = 2131034145;
    public static int bg_card     = 2131034146;
    public static int bg_elevated = 2131034147;
    public static int text        = 2131034903;
    public static int text_muted  = 2131034904;
    public static int success     = 2131034896;
    public static int warning     = 2131034907;
    public static int danger      = 2131034175;
    public static int border      = 2131034149;
  }

  public static final class style {
    private style() {}
    public static int Theme_ScanProva = 2131755639;
    public static int Btn_Primary     = 2131755295;
    public static int Btn_Secondary   = 2131755296;
    public static int Btn_Success     = 2131755297;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher        = 2131558400;
    public static int ic_launcher_round  = 2131558401;
  }

  public static final class drawable {
    private drawable() {}
    public static int btn_primary   = 2131165309;
    public static int btn_secondary = 2131165314;
    public static int btn_success   = 2131165315;
    public static int card_bg       = 2131165316;
    public static int card_primary  = 2131165317;
    public static int guia_borda    = 2131165344;
    public static int input_bg      = 2131165364;
    public static int logo          = 2131165365;
  }
}
