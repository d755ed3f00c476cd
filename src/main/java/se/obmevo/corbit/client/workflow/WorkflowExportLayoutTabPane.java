/*
 * Shows one tab per layout page of the bound WorkflowTransferWizard, followed by a fixed '+' tab
 * that adds a page when selected. Page tabs are not created directly: addPage, removePage and tab
 * closing go to the wizard. The wizard's page-list listener then adds or removes PageTab
 * instances, keeping them before '+'. Any change to the tab list renumbers the page titles, and
 * each PageTab copies its title into its page model's component ID.
 */
package se.obmevo.corbit.client.workflow;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import se.obmevo.corbit.client.layout.component.CorbitLayoutGrid;
import se.obmevo.core.layout.LayoutGridModel;
import se.obmevo.fx.layout.component.ALayoutContainer;
import se.obmevo.util.TextUtil;

public class WorkflowExportLayoutTabPane extends TabPane {

  private Tab mtabAddPage;
  private ObjectProperty<WorkflowTransferWizard> mpropWizard;
  private ListChangeListener<? super LayoutGridModel> mlistenerPageChange;

  public WorkflowExportLayoutTabPane() {
    getTabs().addListener(new ListChangeListener<Tab>() {
      @Override
      public void onChanged(javafx.collections.ListChangeListener.Change<? extends Tab> c) {
        updatePageTitles();
      }
    });

    getSelectionModel().clearSelection();
    // Selecting '+' asks the wizard for a page, which the page listener turns into a tab.
    // Reselection is deferred with runLater so it runs outside this selection change, and picks
    // the tab just before '+', which is the newly appended page.
    getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) -> {
      if (newTab != null && newTab.equals(getTabAddPage())) {
        try {
          addPage();
        }
        catch (InstantiationException | IllegalAccessException e) {
        }
        Platform.runLater(() -> {
          if (getTabs().size() > 1) {
            getSelectionModel().clearAndSelect(getTabs().size() - 2);
          }
        });
      }
    });

  }

  /**
   * Needs a wizard to be set; the new page appears as a tab only through the page-list listener.
   */
  public void addPage() throws InstantiationException, IllegalAccessException {
    wizardProperty().get().addPage();
  }

  private ListChangeListener<? super LayoutGridModel> getListenerPageChange() {
    if (mlistenerPageChange == null) {
      mlistenerPageChange = new ListChangeListener<LayoutGridModel>() {

        @Override
        public void onChanged(javafx.collections.ListChangeListener.Change<? extends LayoutGridModel> c) {
          // Within each change step, removals are handled before additions, so a replaced page
          // loses its old tab before the new one is inserted.
          while (c.next()) {
            if (!c.getRemoved().isEmpty()) {
              pagesRemoved(c.getRemoved());
            }

            if (!c.getAddedSubList().isEmpty()) {
              pagesAdded(c.getAddedSubList());
            }
          }
        }
      };
    }
    return mlistenerPageChange;
  }

  private Tab getTabAddPage() {
    if (mtabAddPage == null) {
      mtabAddPage = new Tab();
      mtabAddPage.getStyleClass().add("add-page");
      mtabAddPage.setText("+");
      mtabAddPage.setClosable(false);
    }
    return mtabAddPage;
  }

  private void pagesAdded(List<? extends LayoutGridModel> lstPage) {
    for (LayoutGridModel page : lstPage) {
      // PageTab has to be added BEFORE the 'add-page' tab! So always add the
      // page at the position right before that one, or at the end while it is absent
      int iAddIndex = getTabs().indexOf(getTabAddPage());
      getTabs().add(iAddIndex < 0 ? getTabs().size() : iAddIndex, new PageTab(new CorbitLayoutGrid(page)));
    }
  }

  /**
   * Tabs are matched by their page's layout model and collected first, so getTabs is not changed
   * while it is being iterated.
   */
  private void pagesRemoved(List<? extends LayoutGridModel> lstPage) {
    List<Tab> lstDelete = new ArrayList<>();
    for (Tab tab : getTabs()) {
      if (tab instanceof PageTab) {
        if (lstPage.contains(((PageTab)tab).getPage().getLayoutModel())) {
          lstDelete.add(tab);
        }
      }
    }

    getTabs().removeAll(lstDelete);
    lstDelete = null;
  }

  public void removePage(LayoutGridModel page) {
    wizardProperty().get().removePage(page);
  }

  /**
   * Numbers only PageTab entries, from 1 in tab order, and skips '+'. With three pages, removing
   * the second renames the third from 3 to 2.
   */
  private void updatePageTitles() {
    int iPageIndex = 1;

    for (Tab tab : getTabs()) {
      if (tab instanceof PageTab) {
        tab.setText(TextUtil.get("page-x", iPageIndex + ""));
        iPageIndex++;
      }
    }
  }

  public ObjectProperty<WorkflowTransferWizard> wizardProperty() {
    if (mpropWizard == null) {
      mpropWizard = new SimpleObjectProperty<WorkflowTransferWizard>(this, "wizard");
      // The old wizard's tabs are removed and its listener detached before the new wizard is
      // attached. fEmpty is read in between, so '+' is appended only when the pane had no tabs, as
      // with the first wizard; later switches keep the existing '+'.
      mpropWizard.addListener((ObservableValue<? extends WorkflowTransferWizard> observable1, WorkflowTransferWizard oldV, WorkflowTransferWizard newV) -> {
        if (oldV != null) {
          pagesRemoved(oldV.getPages());
          oldV.getPages().removeListener(getListenerPageChange());
        }

        boolean fEmpty = getTabs().isEmpty();

        if (newV != null) {
          newV.getPages().addListener(getListenerPageChange());
          pagesAdded(newV.getPages());
        }

        if (fEmpty) {
          getTabs().add(getTabAddPage());
        }
      });
    }
    return mpropWizard;
  }

  public class PageTab extends Tab {
    public PageTab(ALayoutContainer<LayoutGridModel> page) {
      setOnClosed(evt -> removePage(getPage().getLayoutModel()));
      setContent(page);

      // Keeps the layout model's component ID equal to the tab title, so renumbering in
      // updatePageTitles also renumbers IDs; the direct call covers the title the tab has when
      // built.
      textProperty().addListener((ObservableValue<? extends String> observable, String oldText, String newText) -> page.getLayoutModel().setComponentID(newText));
      page.getLayoutModel().setComponentID(getText());
    }

    public ALayoutContainer<LayoutGridModel> getPage() {
      return (ALayoutContainer<LayoutGridModel>)getContent();
    }

  }
}
