/*
 * Scene that loads the client's stylesheets, can close its stage on Escape, and can size its
 * window to the content when auto size is on. It chains listeners: the window property hooks the
 * window's focus, and the root property hooks an AppMenuRoot's content property, which in turn
 * hooks that content's size-changed time if it is a SizeChangeNotifyer. Each change removes the
 * listener from the old value and adds it to the new one, so every listener object is created once
 * and reused so that removal finds the same instance. Every constructor calls init after the Scene
 * constructor so the initial window and root are hooked too.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.Window;

import se.obmevo.fx.ResizableScene;
import se.obmevo.fx.SizeChangeNotifyer;

public class AppScene extends Scene implements ResizableScene {
  private ChangeListener<Boolean> mlistenerWindowFocus;
  private ChangeListener<Node> mlistenerRootContent;
  private ChangeListener<Number> mlistenerRootSize;
  private BooleanProperty mpropAutoSize;

  public AppScene(Region root, boolean fCloseOnEscape) {
    super(root);
    init(fCloseOnEscape);
  }

  public AppScene(Region root, Paint fill, boolean fCloseOnEscape) {
    super(root, fill);
    init(fCloseOnEscape);
  }

  public AppScene(Region root, double width, double height, boolean fCloseOnEscape) {
    super(root, width, height);
    init(fCloseOnEscape);
  }

  public AppScene(Region root, double width, double height, Paint fill, boolean fCloseOnEscape) {
    super(root, width, height, fill);
    init(fCloseOnEscape);
  }

  public AppScene(Region root, double width, double height, boolean depthBuffer, boolean fCloseOnEscape) {
    super(root, width, height, depthBuffer);
    init(fCloseOnEscape);
  }

  public AppScene(Region root, double width, double height, boolean depthBuffer, SceneAntialiasing antiAliasing, boolean fCloseOnEscape) {
    super(root, width, height, depthBuffer, antiAliasing);
    init(fCloseOnEscape);
  }

  /**
   * Lazily created and false by default; each change runs autoSizeUpdate, so switching it on
   * resizes an attached window at once.
   */
  public BooleanProperty autoSizeProperty() {
    if (mpropAutoSize == null) {
      mpropAutoSize = new SimpleBooleanProperty(this, "auto size", false);
      mpropAutoSize.addListener((ChangeListener<Boolean>)(observable, oldValue, newValue) -> autoSizeUpdate());
    }

    return mpropAutoSize;
  }

  /**
   * Does nothing while auto size is off or before the scene has a window.
   */
  private void autoSizeUpdate() {
    if (autoSizeProperty().get() && getWindow() != null)
      getWindow().sizeToScene();
  }

  /**
   * Height deltas are ignored; this scene resizes only through sizeToScene.
   */
  @Override
  public void deltaHeight(double dDeltaHeight) {
  }

  /**
   * Returns the same instance on every call, which removeListener needs to detach what addListener
   * attached.
   */
  private ChangeListener<Node> getListenerRootContent() {
    if (mlistenerRootContent == null) {
      mlistenerRootContent = new ChangeListener<Node>() {
        @Override
        public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {
          rootContentChanged(oldValue, newValue);
        }
      };
    }

    return mlistenerRootContent;
  }

  private ChangeListener<Number> getListenerRootSize() {
    if (mlistenerRootSize == null) {
      mlistenerRootSize = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
          autoSizeUpdate();
        }
      };
    }

    return mlistenerRootSize;
  }

  private ChangeListener<Boolean> getListenerWindowFocus() {
    if (mlistenerWindowFocus == null) {
      mlistenerWindowFocus = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
          // While the window is unfocused the whole root is mouse transparent; focus gives it
          // mouse input again.
          getRoot().setMouseTransparent(!newValue);
        }
      };
    }

    return mlistenerWindowFocus;
  }

  private void init(boolean fCloseOnEscape) {
    // When two sheets set the same property with equal specificity, the one added later wins, so
    // this order matters.
    getStylesheets().add(CorbitClientUtil.getCSS("resources/bootstrapfx.css"));
    getStylesheets().add(CorbitClientUtil.getCSS("resources/common.css"));
    getStylesheets().add(CorbitClientUtil.getCSS("resources/icons.css"));
    getStylesheets().add(CorbitClientUtil.getCSS("resources/station-component.css"));
    getStylesheets().add(CorbitClientUtil.getCSS("resources/app.css"));

    windowProperty().addListener((ChangeListener<Window>)(observable, oldValue, newValue) -> windowChanged(oldValue, newValue));
    // The listener fires only on later changes, so the current window is hooked here with no old
    // value.
    windowChanged(null, getWindow());

    rootProperty().addListener((ChangeListener<Parent>)(observable, oldValue, newValue) -> rootChanged(oldValue, newValue));
    rootChanged(null, getRoot());

    // The handler is on the scene, so it sees Escape presses that reach the scene; it closes only
    // windows that are a Stage.
    if (fCloseOnEscape)
      addEventHandler(KeyEvent.KEY_PRESSED, evt -> {
        if (evt.getCode() == KeyCode.ESCAPE && getWindow() instanceof Stage)
          ((Stage)getWindow()).close();
      });
  }

  /**
   * Roots that are not an AppMenuRoot give null content, so no size listener is attached for them.
   */
  private void rootChanged(Node oldV, Node newV) {
    Node contentOld = null;
    Node contentNew = null;

    if (oldV != null && oldV instanceof AppMenuRoot) {
      ((AppMenuRoot)oldV).contentNodeProperty().removeListener(getListenerRootContent());
      contentOld = ((AppMenuRoot)oldV).getContentNode();
    }

    if (newV != null && newV instanceof AppMenuRoot) {
      ((AppMenuRoot)newV).contentNodeProperty().addListener(getListenerRootContent());
      contentNew = ((AppMenuRoot)newV).getContentNode();
    }

    // Called even when both contents are null, which still triggers an auto size check.
    rootContentChanged(contentOld, contentNew);
  }

  /**
   * Moves the size listener from the old content to the new one and then resizes at once, so a
   * newly shown content is fitted without waiting for its first size change.
   */
  private void rootContentChanged(Node oldV, Node newV) {
    if (oldV != null && oldV instanceof SizeChangeNotifyer)
      ((SizeChangeNotifyer)oldV).sizeChangedTimeProperty().removeListener(getListenerRootSize());

    if (newV != null && newV instanceof SizeChangeNotifyer)
      ((SizeChangeNotifyer)newV).sizeChangedTimeProperty().addListener(getListenerRootSize());

    autoSizeUpdate();
  }

  @Override
  public void setAutoSize(boolean fAuto) {
    autoSizeProperty().set(fAuto);
  }

  private void windowChanged(Window oldValue, Window newValue) {
    if (oldValue != null)
      oldValue.focusedProperty().removeListener(getListenerWindowFocus());

    if (newValue != null)
      newValue.focusedProperty().addListener(getListenerWindowFocus());
  }
}
