/*
 * Gives typed access to every view in the activity_main layout, so callers read public fields
 * instead of calling findViewById and casting. Control runs from either inflate overload into
 * bind, which looks up 46 child ids under the root one after another and, only when all are found,
 * passes them with the root to the private constructor. The finished object holds only final
 * references to views that already live in the inflated hierarchy; it keeps no other state.
 * Because the one layout contains every screen container, from login through history, a single
 * binding covers all of them at once.
 */
package br.ia.scanprovanativo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.ia.scanprovanativo.R;

/**
 * Instances exist only through bind, since the constructor is private, so a caller holding a
 * binding can count on every field being non-null and attached under the same root.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Top of the inflated hierarchy; bind casts it to FrameLayout, so a layout whose root is another
   * class fails there with ClassCastException.
   */
  private final FrameLayout rootView;

  public final LinearLayout answersContainer;

  public final LinearLayout boxAlunoVinculo;

  public final Button btnCancelarDetect;

  public final Button btnCapturar;

  public final Button btnConfirmar;

  public final Button btnDigitarId;

  public final Button btnEntrar;

  public final Button btnEntrarToken;

  public final Button btnHistAtualizar;

  public final Button btnHistVoltar;

  public final Button btnProximo;

  public final Button btnQrHome;

  public final Button btnReScan;

  public final Button btnSair;

  public final Button btnTorchDetect;

  public final Button btnTorchQr;

  public final Button btnVincularAluno;

  public final LinearLayout cardEscanear;

  public final LinearLayout cardHistorico;

  public final TextView cardInfoConfirm;

  public final TextView cardInfoDetect;

  public final EditText edSenha;

  public final EditText edToken;

  public final EditText edUsuario;

  /**
   * Declared as a plain View, so any widget class may carry this id without a type mismatch.
   */
  public final View guiaMoldura;

  public final LinearLayout header;

  public final LinearLayout histContainer;

  public final ImageView imgOverlay;

  public final LinearLayout loading;

  public final TextView loadingText;

  /**
   * CameraX PreviewView; one of the two camera surfaces in the layout, the other being previewQr.
   */
  public final PreviewView previewDetect;

  public final PreviewView previewQr;

  public final TextView resultAluno;

  public final TextView resultInfo;

  public final TextView resultNota;

  public final LinearLayout screenConfirm;

  public final LinearLayout screenDetect;

  public final LinearLayout screenHistory;

  public final LinearLayout screenHome;

  /**
   * The only screen container typed as ScrollView; the other screen containers are LinearLayouts.
   */
  public final ScrollView screenLogin;

  public final LinearLayout screenQr;

  public final LinearLayout screenResult;

  public final TextView statusDetect;

  public final TextView statusQr;

  public final TextView tvOla;

  public final TextView tvVincStatus;

  /**
   * Stores the arguments with no checks; the only caller is bind, which has already confirmed each
   * reference is non-null, so the NonNull annotations hold.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout answersContainer, @NonNull LinearLayout boxAlunoVinculo,
      @NonNull Button btnCancelarDetect, @NonNull Button btnCapturar, @NonNull Button btnConfirmar,
      @NonNull Button btnDigitarId, @NonNull Button btnEntrar, @NonNull Button btnEntrarToken,
      @NonNull Button btnHistAtualizar, @NonNull Button btnHistVoltar, @NonNull Button btnProximo,
      @NonNull Button btnQrHome, @NonNull Button btnReScan, @NonNull Button btnSair,
      @NonNull Button btnTorchDetect, @NonNull Button btnTorchQr, @NonNull Button btnVincularAluno,
      @NonNull LinearLayout cardEscanear, @NonNull LinearLayout cardHistorico,
      @NonNull TextView cardInfoConfirm, @NonNull TextView cardInfoDetect, @NonNull EditText edSenha,
      @NonNull EditText edToken, @NonNull EditText edUsuario, @NonNull View guiaMoldura,
      @NonNull LinearLayout header, @NonNull LinearLayout histContainer,
      @NonNull ImageView imgOverlay, @NonNull LinearLayout loading, @NonNull TextView loadingText,
      @NonNull PreviewView previewDetect, @NonNull PreviewView previewQr,
      @NonNull TextView resultAluno, @NonNull TextView resultInfo, @NonNull TextView resultNota,
      @NonNull LinearLayout screenConfirm, @NonNull LinearLayout screenDetect,
      @NonNull LinearLayout screenHistory, @NonNull LinearLayout screenHome,
      @NonNull ScrollView screenLogin, @NonNull LinearLayout screenQr,
      @NonNull LinearLayout screenResult, @NonNull TextView statusDetect,
      @NonNull TextView statusQr, @NonNull TextView tvOla, @NonNull TextView tvVincStatus) {
    this.rootView = rootView;
    this.answersContainer = answersContainer;
    this.boxAlunoVinculo = boxAlunoVinculo;
    this.btnCancelarDetect = btnCancelarDetect;
    this.btnCapturar = btnCapturar;
    this.btnConfirmar = btnConfirmar;
    this.btnDigitarId = btnDigitarId;
    this.btnEntrar = btnEntrar;
    this.btnEntrarToken = btnEntrarToken;
    this.btnHistAtualizar = btnHistAtualizar;
    this.btnHistVoltar = btnHistVoltar;
    this.btnProximo = btnProximo;
    this.btnQrHome = btnQrHome;
    this.btnReScan = btnReScan;
    this.btnSair = btnSair;
    this.btnTorchDetect = btnTorchDetect;
    this.btnTorchQr = btnTorchQr;
    this.btnVincularAluno = btnVincularAluno;
    this.cardEscanear = cardEscanear;
    this.cardHistorico = cardHistorico;
    this.cardInfoConfirm = cardInfoConfirm;
    this.cardInfoDetect = cardInfoDetect;
    this.edSenha = edSenha;
    this.edToken = edToken;
    this.edUsuario = edUsuario;
    this.guiaMoldura = guiaMoldura;
    this.header = header;
    this.histContainer = histContainer;
    this.imgOverlay = imgOverlay;
    this.loading = loading;
    this.loadingText = loadingText;
    this.previewDetect = previewDetect;
    this.previewQr = previewQr;
    this.resultAluno = resultAluno;
    this.resultInfo = resultInfo;
    this.resultNota = resultNota;
    this.screenConfirm = screenConfirm;
    this.screenDetect = screenDetect;
    this.screenHistory = screenHistory;
    this.screenHome = screenHome;
    this.screenLogin = screenLogin;
    this.screenQr = screenQr;
    this.screenResult = screenResult;
    this.statusDetect = statusDetect;
    this.statusQr = statusQr;
    this.tvOla = tvOla;
    this.tvVincStatus = tvVincStatus;
  }

  /**
   * Narrows the ViewBinding return type from View to FrameLayout, so callers can use the root as a
   * FrameLayout without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout parameters are not resolved against any container and
   * nothing is attached; callers must add getRoot() to a hierarchy themselves.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent supplies the layout parameters for the root; attachToParent then decides
   * whether the root is also added to it. When attachToParent is true, parent must not be null,
   * because addView is called on it.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes inflate return the layout's own root rather than
    // the parent, which bind needs to search from; attaching is done separately just below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, so if bind later throws on a missing view, the root has
      // already been added to parent.
      parent.addView(root);
    }
    // Every route to a binding passes through bind, so the same completeness check applies whether
    // the views came from inflate or from a hierarchy the caller built.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one aborts the bind.
    int id;
    // The labeled block gives each failed lookup one exit: break skips the return and lands on the
    // error code below, with id still holding the resource id that was not found.
    missingId: {
      // The lookups run in alphabetical field order; when several views are absent, only the first
      // in this order is reported. For example, with both edToken and tvOla absent, the message
      // names edToken.
      id = R.id.answersContainer;
      // findChildViewById returns null when no descendant carries this id. The result is cast to
      // the declared type on assignment, so a view with the right id but another class throws
      // ClassCastException here instead of taking the missing-view path.
      LinearLayout answersContainer = ViewBindings.findChildViewById(rootView, id);
      if (answersContainer == null) {
        break missingId;
      }

      id = R.id.boxAlunoVinculo;
      LinearLayout boxAlunoVinculo = ViewBindings.findChildViewById(rootView, id);
      if (boxAlunoVinculo == null) {
        break missingId;
      }

      id = R.id.btnCancelarDetect;
      Button btnCancelarDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarDetect == null) {
        break missingId;
      }

      id = R.id.btnCapturar;
      Button btnCapturar = ViewBindings.findChildViewById(rootView, id);
      if (btnCapturar == null) {
        break missingId;
      }

      id = R.id.btnConfirmar;
      Button btnConfirmar = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmar == null) {
        break missingId;
      }

      id = R.id.btnDigitarId;
      Button btnDigitarId = ViewBindings.findChildViewById(rootView, id);
      if (btnDigitarId == null) {
        break missingId;
      }

      id = R.id.btnEntrar;
      Button btnEntrar = ViewBindings.findChildViewById(rootView, id);
      if (btnEntrar == null) {
        break missingId;
      }

      id = R.id.btnEntrarToken;
      Button btnEntrarToken = ViewBindings.findChildViewById(rootView, id);
      if (btnEntrarToken == null) {
        break missingId;
      }

      id = R.id.btnHistAtualizar;
      Button btnHistAtualizar = ViewBindings.findChildViewById(rootView, id);
      if (btnHistAtualizar == null) {
        break missingId;
      }

      id = R.id.btnHistVoltar;
      Button btnHistVoltar = ViewBindings.findChildViewById(rootView, id);
      if (btnHistVoltar == null) {
        break missingId;
      }

      id = R.id.btnProximo;
      Button btnProximo = ViewBindings.findChildViewById(rootView, id);
      if (btnProximo == null) {
        break missingId;
      }

      id = R.id.btnQrHome;
      Button btnQrHome = ViewBindings.findChildViewById(rootView, id);
      if (btnQrHome == null) {
        break missingId;
      }

      id = R.id.btnReScan;
      Button btnReScan = ViewBindings.findChildViewById(rootView, id);
      if (btnReScan == null) {
        break missingId;
      }

      id = R.id.btnSair;
      Button btnSair = ViewBindings.findChildViewById(rootView, id);
      if (btnSair == null) {
        break missingId;
      }

      id = R.id.btnTorchDetect;
      Button btnTorchDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnTorchDetect == null) {
        break missingId;
      }

      id = R.id.btnTorchQr;
      Button btnTorchQr = ViewBindings.findChildViewById(rootView, id);
      if (btnTorchQr == null) {
        break missingId;
      }

      id = R.id.btnVincularAluno;
      Button btnVincularAluno = ViewBindings.findChildViewById(rootView, id);
      if (btnVincularAluno == null) {
        break missingId;
      }

      id = R.id.cardEscanear;
      LinearLayout cardEscanear = ViewBindings.findChildViewById(rootView, id);
      if (cardEscanear == null) {
        break missingId;
      }

      id = R.id.cardHistorico;
      LinearLayout cardHistorico = ViewBindings.findChildViewById(rootView, id);
      if (cardHistorico == null) {
        break missingId;
      }

      id = R.id.cardInfoConfirm;
      TextView cardInfoConfirm = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoConfirm == null) {
        break missingId;
      }

      id = R.id.cardInfoDetect;
      TextView cardInfoDetect = ViewBindings.findChildViewById(rootView, id);
      if (cardInfoDetect == null) {
        break missingId;
      }

      id = R.id.edSenha;
      EditText edSenha = ViewBindings.findChildViewById(rootView, id);
      if (edSenha == null) {
        break missingId;
      }

      id = R.id.edToken;
      EditText edToken = ViewBindings.findChildViewById(rootView, id);
      if (edToken == null) {
        break missingId;
      }

      id = R.id.edUsuario;
      EditText edUsuario = ViewBindings.findChildViewById(rootView, id);
      if (edUsuario == null) {
        break missingId;
      }

      // No narrowing cast can fail on this lookup because the expected type is View.
      id = R.id.guiaMoldura;
      View guiaMoldura = ViewBindings.findChildViewById(rootView, id);
      if (guiaMoldura == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.histContainer;
      LinearLayout histContainer = ViewBindings.findChildViewById(rootView, id);
      if (histContainer == null) {
        break missingId;
      }

      id = R.id.imgOverlay;
      ImageView imgOverlay = ViewBindings.findChildViewById(rootView, id);
      if (imgOverlay == null) {
        break missingId;
      }

      id = R.id.loading;
      LinearLayout loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.loadingText;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // The layout must contain both camera previews even if only one is in use at a time, or the
      // whole bind fails.
      id = R.id.previewDetect;
      PreviewView previewDetect = ViewBindings.findChildViewById(rootView, id);
      if (previewDetect == null) {
        break missingId;
      }

      id = R.id.previewQr;
      PreviewView previewQr = ViewBindings.findChildViewById(rootView, id);
      if (previewQr == null) {
        break missingId;
      }

      id = R.id.resultAluno;
      TextView resultAluno = ViewBindings.findChildViewById(rootView, id);
      if (resultAluno == null) {
        break missingId;
      }

      id = R.id.resultInfo;
      TextView resultInfo = ViewBindings.findChildViewById(rootView, id);
      if (resultInfo == null) {
        break missingId;
      }

      id = R.id.resultNota;
      TextView resultNota = ViewBindings.findChildViewById(rootView, id);
      if (resultNota == null) {
        break missingId;
      }

      id = R.id.screenConfirm;
      LinearLayout screenConfirm = ViewBindings.findChildViewById(rootView, id);
      if (screenConfirm == null) {
        break missingId;
      }

      id = R.id.screenDetect;
      LinearLayout screenDetect = ViewBindings.findChildViewById(rootView, id);
      if (screenDetect == null) {
        break missingId;
      }

      id = R.id.screenHistory;
      LinearLayout screenHistory = ViewBindings.findChildViewById(rootView, id);
      if (screenHistory == null) {
        break missingId;
      }

      id = R.id.screenHome;
      LinearLayout screenHome = ViewBindings.findChildViewById(rootView, id);
      if (screenHome == null) {
        break missingId;
      }

      // The login screen's ScrollView is required like every other container; a layout without it
      // yields no binding at all.
      id = R.id.screenLogin;
      ScrollView screenLogin = ViewBindings.findChildViewById(rootView, id);
      if (screenLogin == null) {
        break missingId;
      }

      id = R.id.screenQr;
      LinearLayout screenQr = ViewBindings.findChildViewById(rootView, id);
      if (screenQr == null) {
        break missingId;
      }

      id = R.id.screenResult;
      LinearLayout screenResult = ViewBindings.findChildViewById(rootView, id);
      if (screenResult == null) {
        break missingId;
      }

      id = R.id.statusDetect;
      TextView statusDetect = ViewBindings.findChildViewById(rootView, id);
      if (statusDetect == null) {
        break missingId;
      }

      id = R.id.statusQr;
      TextView statusQr = ViewBindings.findChildViewById(rootView, id);
      if (statusQr == null) {
        break missingId;
      }

      id = R.id.tvOla;
      TextView tvOla = ViewBindings.findChildViewById(rootView, id);
      if (tvOla == null) {
        break missingId;
      }

      // Last of the 46 checks; reaching the return below means every lookup produced a non-null
      // view.
      id = R.id.tvVincStatus;
      TextView tvVincStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvVincStatus == null) {
        break missingId;
      }

      // rootView is cast here rather than at entry, so a missing child view is reported before a
      // wrong root type would be. The argument order must match the constructor's parameter list
      // exactly; since most parameters share a type, the compiler will not catch two swapped views
      // of the same class.
      return new ActivityMainBinding((FrameLayout) rootView, answersContainer, boxAlunoVinculo,
          btnCancelarDetect, btnCapturar, btnConfirmar, btnDigitarId, btnEntrar, btnEntrarToken,
          btnHistAtualizar, btnHistVoltar, btnProximo, btnQrHome, btnReScan, btnSair,
          btnTorchDetect, btnTorchQr, btnVincularAluno, cardEscanear, cardHistorico,
          cardInfoConfirm, cardInfoDetect, edSenha, edToken, edUsuario, guiaMoldura, header,
          histContainer, imgOverlay, loading, loadingText, previewDetect, previewQr, resultAluno,
          resultInfo, resultNota, screenConfirm, screenDetect, screenHistory, screenHome,
          screenLogin, screenQr, screenResult, statusDetect, statusQr, tvOla, tvVincStatus);
    }
    // Reached only by a break. getResourceName turns the numeric id into its full resource name,
    // so the message identifies the view by name rather than by an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly filled binding; any
    // layout change that drops or renames one of these ids makes bind fail on first use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
