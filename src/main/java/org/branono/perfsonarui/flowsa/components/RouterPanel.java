/*
 * Lists four fixed exporters as check boxes and keeps the model's "Routers" query in step with
 * what is checked. When the model's first endpoint changes to a new value the list is refilled and
 * its first exporter checked; with no endpoint the list is emptied. Each change in checked items
 * rebuilds the query from their host names.
 */
package org.branono.perfsonarui.flowsa.components;

import java.awt.LayoutManager;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jdesktop.layout.GroupLayout;
import org.branono.perfsonarui.flowsa.Exporter;
import org.branono.perfsonarui.flowsa.FlowsaMAUserData;
import org.branono.perfsonarui.plugins.MAEndpoint;
import org.branono.perfsonarui.ui.panels.CheckListModel;
import org.branono.perfsonarui.ui.panels.CheckListSelectionListener;
import org.branono.perfsonarui.ui.panels.DefaultCheckListModel;
import org.branono.perfsonarui.ui.panels.JCheckList;

public class RouterPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public RouterPanel(FlowsaMAUserData model) {
		JComponent list = createRouterList(model);
		setLayout(createLayoutManager(list));
	}

	private LayoutManager createLayoutManager(JComponent list) {
		GroupLayout layout = new GroupLayout(this);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(list, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));
		// The list is fixed at 80 pixels high and stretches only horizontally.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(layout.createSequentialGroup()
						.addContainerGap()
						.add(list, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
						.addContainerGap()));
		return layout;
	}

	private JComponent createRouterList(final FlowsaMAUserData model) {
		final CheckListModel<Exporter> checkListModel = new DefaultCheckListModel<Exporter>();
		checkListModel.addItem(new Exporter("core1.router.example", "Example Core Router 1"));
		checkListModel.addItem(new Exporter("core2.router.example", "Example Core Router 2"));
		checkListModel.addItem(new Exporter("border1.router.example", "Example Border Router 1"));
		checkListModel.addItem(new Exporter("border2.router.example", "Example Border Router 2"));

		final JCheckList<Exporter> list = new JCheckList<Exporter>(checkListModel);

		model.addObserver(new Observer() {
			// Last endpoint seen, so the list is rebuilt only when the endpoint changes rather
			// than on every model notification.
			private String oldEndPoint;

			@Override
			public void update(Observable o, Object arg) {
				MAEndpoint newEndpoint = model.getFirstEndpoint();
				
				if (newEndpoint == null) {
					checkListModel.clear();
					return;
				}
				
				if (oldEndPoint == newEndpoint.getEndpoint()) {
					return;
				}
				
				oldEndPoint = newEndpoint.getEndpoint();
				
				checkListModel.clear();
				checkListModel.addItem(new Exporter("core1.router.example", "Example Core Router 1"));
				checkListModel.addItem(new Exporter("core2.router.example", "Example Core Router 2"));
				checkListModel.addItem(new Exporter("border1.router.example", "Example Border Router 1"));
				checkListModel.addItem(new Exporter("border2.router.example", "Example Border Router 2"));

				// After refilling, the first exporter is checked so the new endpoint starts with
				// one router selected.
				if (checkListModel.getSize() > 0) {
					Exporter router = list.getItem(0);
					list.checkItem(router);
				}
			}
		});

		list.addCheckListSelectionListener(new CheckListSelectionListener<Exporter>() {

			@Override
			public void selectionChanged(Exporter selectedItem) {
				// Each host name is followed by a space, so checking the first two exporters gives
				// "core1.router.example core2.router.example " with a trailing space.
				StringBuilder builder = new StringBuilder();
				for (Exporter item : checkListModel.getCheckedItems()) {
					builder.append(item.getHostName());
					builder.append(" ");
				}

				String routers = builder.toString();

				if (routers == model.getQuery("Routers")) {
					return;
				}

				// With nothing checked the string is empty, and "N/A" is stored instead.
				if (!routers.equals("")) {
					model.setQuery("Routers", routers);
				} else {
					model.setQuery("Routers", "N/A");
				}
			}

		});
		
		// The first exporter starts checked.
		if (checkListModel.getSize() > 0) {
			list.checkItem(0);
		}
		
		// The vertical scrollbar is always shown, even when all four entries fit.
		return new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	}
}
