/*
 * Edits a transform made of mirror flags, X/Y scaling, X/Y translation and a rotation, kept on the
 * plugin as a JSON-RPC "update" request string. The constructor first parses that string into the
 * fields, then builds Swing controls that start from those fields. Each control listener writes
 * its field and calls updatePluginArgs, which rebuilds the whole request from all fields and marks
 * unsaved work. When linking is on, moving one scaling bar moves the other by the same ratio. An
 * alert adapter is registered with the plugin on construction and removed on dispose.
 */
package jalmera.parsec;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPTransformDialog extends WPluginDialog {
	/**
	 * Label whose minimum and preferred size come from a fixed sample text instead of its current
	 * text, so the grid column keeps one width while the shown value changes.
	 */
	private static class WLabel extends JLabel {
		private String maxText;
		private Dimension minSize;

		public WLabel(String text, String max) {
			super(text);
			maxText = max;
		}

		@Override
		public Dimension getMinimumSize() {
			// The size is computed once, from the insets and font metrics at the first call, and
			// then reused.
			if (minSize == null) {
				Insets ins;
				FontMetrics fm;
				int w, h;

				ins = getInsets(null);
				fm = getFontMetrics(getFont());

				w = ins.left + fm.stringWidth(maxText) + ins.right;
				h = ins.top + fm.getHeight() + ins.bottom;
				minSize = new Dimension(w, h);
			}
			return minSize;
		}

		@Override
		public Dimension getPreferredSize() {
			return getMinimumSize();
		}
	}

	private boolean mirrorX;
	private boolean mirrorY;
	private double scalingX;
	private double scalingY;
	private double translationX;
	private double translationY;
	private double rotation;

	private boolean scalingLinked;
	private boolean linkedScaleAdjust = false;
	private double linkedScaleX = 0, linkedScaleY = 0;

	private JLabel scalingLabelX, scalingLabelY;
	private JLabel translationLabelX, translationLabelY;
	private JLabel rotationLabel;

	private JScrollBar scalingBarX, scalingBarY;
	private WAlertLabel alertLabel;

	private RPCAlertAdapter alertAdapter;

	private void readPluginArgs() {
		JSONObject rpc, params;
		JSONArray vec;
		String sVal;

		// A null argument becomes an empty string, which fails to parse, so the catch falls back
		// to an empty object.
		try {
			rpc = new JSONObject((sVal = plugin.getRPCArg()) != null ? sVal : "");
		} catch (Throwable th) {
			rpc = new JSONObject();
		}

		// A wrong version or method is thrown into the same catch, so params becomes empty and
		// every group below takes its default.
		try {
			if (!rpc.getString("jsonrpc").equals("2.0")) {
				throw new JSONException("");
			}
			if (!rpc.getString("method").equals("update")) {
				throw new JSONException("");
			}
			params = rpc.getJSONObject("params");
		} catch (Throwable th) {
			params = new JSONObject();
		}

		// Each group has its own try, so a missing or malformed entry resets only that group
		// (mirror false, scaling 1, translation 0, rotation 0).
		try {
			vec = params.getJSONArray("mirror");
			mirrorX = vec.getBoolean(0);
			mirrorY = vec.getBoolean(1);
		} catch (Throwable th) {
			mirrorX = false;
			mirrorY = false;
		}

		try {
			vec = params.getJSONArray("scaling");
			scalingX = vec.getDouble(0);
			scalingY = vec.getDouble(1);
		} catch (Throwable th) {
			scalingX = 1;
			scalingY = 1;
		}

		try {
			vec = params.getJSONArray("translation");
			translationX = vec.getDouble(0);
			translationY = vec.getDouble(1);
		} catch (Throwable th) {
			translationX = 0;
			translationY = 0;
		}

		try {
			vec = params.getJSONArray("rotation");
			rotation = vec.getDouble(0);
		} catch (Throwable th) {
			rotation = 0;
		}
	}

	/**
	 * Every field is written on every call, using Java's default text for booleans and doubles,
	 * e.g. "[true, false]" or "[1.5, 1.0]".
	 */
	private void updatePluginArgs() {
		StringBuilder sb = new StringBuilder();

		sb.append("{\n");
		sb.append("  \"jsonrpc\": \"2.0\",\n");
		sb.append("  \"method\": \"update\",\n");
		sb.append("  \"params\":\n");
		sb.append("  {\n");
		sb.append("    \"mirror\": [").append(mirrorX).append(", ").append(mirrorY).append("],\n");
		sb.append("    \"scaling\": [").append(scalingX).append(", ").append(scalingY).append("],\n");
		sb.append("    \"translation\": [").append(translationX).append(", ").append(translationY).append("],\n");
		sb.append("    \"rotation\": [").append(rotation).append("]\n");
		sb.append("  }\n");
		sb.append("}");

		plugin.updateRPCArg(sb.toString());
		setUnsavedWork();
	}

	private JComponent buildGroupHeading(String caption, JComponent right) {
		JPanel panel;

		panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(caption), BorderLayout.WEST);
		if (right != null) {
			panel.add(right, BorderLayout.EAST);
		}
		return panel;
	}

	private JComponent buildEntryUI() {
		JPanel panel;
		Dimension minBarSize;
		JCheckBox checkMirrorX;		///< Transformation mirror X
		JCheckBox checkMirrorY;		///< Transformation mirror Y
		JCheckBox checkLinked;		///< Transformation linked scaling

		JScrollBar barTransX;		///< Translation X
		JScrollBar barTransY;		///< Translation Y
		JScrollBar barRotate;		///< Rotation

		GridBagConstraints constr;

		int row;

		// Scroll bars here work in integers: scaling in percent, translation in hundredths,
		// rotation in whole degrees.
		final int MAX_RANGE = 300;
		final int TRANSLATION_RANGE = 80;
		final int ROTATION_RANGE = 180;

		panel = new JPanel(new GridBagLayout());
		minBarSize = new Dimension(100, 10);

		checkMirrorX = new JCheckBox("X Mirror", mirrorX);
		checkMirrorX.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mirrorX = ((JCheckBox) e.getSource()).isSelected();
				updatePluginArgs();
			}
		});

		checkMirrorY = new JCheckBox("Y Mirror", mirrorY);
		checkMirrorY.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mirrorY = ((JCheckBox) e.getSource()).isSelected();
				updatePluginArgs();
			}
		});

		checkLinked = new JCheckBox("Linked", scalingLinked);

		// With maximum 310 and extent 10, the reachable values are 10 to 300, i.e. scale 0.10 to
		// 3.00.
		scalingBarX = new JScrollBar(JScrollBar.HORIZONTAL, 100, 10, 10, 10 + MAX_RANGE);
		scalingBarY = new JScrollBar(JScrollBar.HORIZONTAL, 100, 10, 10, 10 + MAX_RANGE);
		// Values outside the range are clamped by the bar, e.g. a stored scale of 0.05 rounds to 5
		// and shows as 10. These values are set before any listener is added, so building the UI
		// does not call updatePluginArgs.
		scalingBarX.setValue((int) (scalingX * 100 + 0.5));
		scalingBarY.setValue((int) (scalingY * 100 + 0.5));

		// The sample "999%" reserves room for the widest percentage.
		scalingLabelX = new WLabel(Integer.toString(scalingBarX.getValue()) + "%", "999%");
		scalingLabelY = new WLabel(Integer.toString(scalingBarY.getValue()) + "%", "999%");
		// scalingLinked is already true when this runs, so the reference scales must exist before
		// the first drag.
		linkedScaleX = scalingBarX.getValue() / 100.0;
		linkedScaleY = scalingBarY.getValue() / 100.0;

		scalingBarX.setPreferredSize(minBarSize);
		scalingBarY.setPreferredSize(minBarSize);

		// When linking is switched on, the current bar values become the reference pair that later
		// ratios are taken from. Switching it off only clears the flag and keeps the old pair.
		checkLinked.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean linked;

				linked = ((JCheckBox) e.getSource()).isSelected();
				if (!scalingLinked && linked) {
					linkedScaleX = scalingBarX.getValue() / 100.0;
					linkedScaleY = scalingBarY.getValue() / 100.0;
				}
				scalingLinked = linked;
			}
		});
		scalingBarX.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// The field and label are updated even during a linked adjustment, so the driven
				// bar still reports its new value.
				scalingX = e.getValue() / 100.0;
				scalingLabelX.setText(Integer.toString(e.getValue()) + "%");

				// linkedScaleAdjust is true only while the other bar's listener is moving this
				// bar. This skips a second propagation back and a second updatePluginArgs, since
				// the driving listener calls it once for both.
				if (!linkedScaleAdjust) {
					double val;

					if (scalingLinked) {
						// Keeps Y/X equal to the reference ratio, e.g. references 1.0 and 2.0, X
						// moved to 1.5 gives Y = 2.0 * 1.5 / 1.0 = 3.0, set as 300.
						val = linkedScaleY * (scalingX / linkedScaleX);
						linkedScaleAdjust = true;
						scalingBarY.setValue((int) (val * 100 + 0.5));
						linkedScaleAdjust = false;
					}

					updatePluginArgs();
				}
			}
		});
		scalingBarY.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scalingY = e.getValue() / 100.0;
				scalingLabelY.setText(Integer.toString(e.getValue()) + "%");

				if (!linkedScaleAdjust) {
					double val;

					if (scalingLinked) {
						// Same ratio rule as for X, e.g. references 1.0 and 2.0, Y moved to 1.0
						// gives X = 1.0 * 1.0 / 2.0 = 0.5, set as 50.
						val = linkedScaleX * (scalingY / linkedScaleY);
						linkedScaleAdjust = true;
						scalingBarX.setValue((int) (val * 100 + 0.5));
						linkedScaleAdjust = false;
					}

					updatePluginArgs();
				}
			}
		});

		// Minimum -80, maximum 85 and extent 5 give values -80 to 80, i.e. a translation of -0.80
		// to 0.80.
		barTransX = new JScrollBar(JScrollBar.HORIZONTAL, 0, 5, -TRANSLATION_RANGE, 5 + TRANSLATION_RANGE);
		barTransY = new JScrollBar(JScrollBar.HORIZONTAL, 0, 5, -TRANSLATION_RANGE, 5 + TRANSLATION_RANGE);
		barTransX.setValue((int) Math.round(translationX * 100));
		barTransY.setValue((int) Math.round(translationY * 100));

		translationLabelX = new WLabel(Integer.toString(barTransX.getValue()), "999");
		translationLabelY = new WLabel(Integer.toString(barTransY.getValue()), "999");

		barTransX.setPreferredSize(minBarSize);
		barTransY.setPreferredSize(minBarSize);

		barTransX.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				translationX = e.getValue() / 100.0;
				translationLabelX.setText(Integer.toString(e.getValue()));
				updatePluginArgs();
			}
		});
		barTransY.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				translationY = e.getValue() / 100.0;
				translationLabelY.setText(Integer.toString(e.getValue()));
				updatePluginArgs();
			}
		});

		// Values run from -180 to 180 degrees. The label sample "-999" leaves room for the minus
		// sign.
		barRotate = new JScrollBar(JScrollBar.HORIZONTAL, 0, 15, -ROTATION_RANGE, 15 + ROTATION_RANGE);
		barRotate.setValue((int) Math.round(rotation));

		rotationLabel = new WLabel(Integer.toString(barRotate.getValue()), "-999");
		barRotate.setPreferredSize(minBarSize);

		barRotate.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				rotation = e.getValue();
				rotationLabel.setText(Integer.toString(e.getValue()));
				updatePluginArgs();
			}
		});

		// The one constraints object is reused for every cell, so each cell overwrites the
		// settings it depends on, and gridwidth and weightx are reset after use.
		constr = new GridBagConstraints();
		constr.fill = GridBagConstraints.BOTH;
		row = 0;

		// The grid has three columns: caption, bar and value label. Only the bar column gets
		// weightx 1, so it takes all extra width.
		final int GROUP_SPACING = 12;
		final int ROW_SPACING = 3;
		final int COLUMN_SPACING = 6;

		/* Mirror */
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 3;
		constr.insets = new Insets(0, 0, 0, 0);
		panel.add(checkMirrorX, constr);
		constr.gridwidth = 1;
		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 3;
		constr.insets = new Insets(0, 0, 0, 0);
		panel.add(checkMirrorY, constr);
		constr.gridwidth = 1;
		row++;

		/* Scaling group */
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 3;
		constr.insets = new Insets(GROUP_SPACING, 0, 0, 0);
		panel.add(buildGroupHeading("Scaling", checkLinked), constr);
		constr.gridwidth = 1;
		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, 0, 0, 0);
		panel.add(new JLabel("X"), constr);
		constr.gridx = 1;
		constr.gridy = row;
		constr.weightx = 1;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(scalingBarX, constr);
		constr.weightx = 0;
		constr.gridx = 2;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(scalingLabelX, constr);
		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, 0, 0, 0);
		panel.add(new JLabel("Y"), constr);
		constr.gridx = 1;
		constr.gridy = row;
		constr.weightx = 1;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(scalingBarY, constr);
		constr.weightx = 0;
		constr.gridx = 2;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(scalingLabelY, constr);
		row++;

		/* Translation group */
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 3;
		constr.insets = new Insets(GROUP_SPACING, 0, 0, 0);
		panel.add(buildGroupHeading("Translation", null), constr);
		constr.gridwidth = 1;
		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, 0, 0, 0);
		panel.add(new JLabel("X"), constr);
		constr.gridx = 1;
		constr.gridy = row;
		constr.weightx = 1;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(barTransX, constr);
		constr.weightx = 0;
		constr.gridx = 2;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(translationLabelX, constr);
		row++;

		constr.gridx = 0;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, 0, 0, 0);
		panel.add(new JLabel("Y"), constr);
		constr.gridx = 1;
		constr.gridy = row;
		constr.weightx = 1;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(barTransY, constr);
		constr.weightx = 0;
		constr.gridx = 2;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(translationLabelY, constr);
		row++;

		/* Rotation group */
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 3;
		constr.insets = new Insets(GROUP_SPACING, 0, 0, 0);
		panel.add(buildGroupHeading("Rotation", null), constr);
		constr.gridwidth = 1;
		row++;

		constr.gridx = 0;
		constr.gridy = row;
		// The rotation row has no caption, so its bar spans the first two columns.
		constr.gridwidth = 2;
		constr.weightx = 1;
		constr.insets = new Insets(ROW_SPACING, 0, 0, 0);
		panel.add(barRotate, constr);
		constr.gridwidth = 1;
		constr.weightx = 0;
		constr.gridx = 2;
		constr.gridy = row;
		constr.insets = new Insets(ROW_SPACING, COLUMN_SPACING, 0, 0);
		panel.add(rotationLabel, constr);
		row++;

		/* Alert */
		alertLabel = new WAlertLabel(1);
		constr.gridx = 0;
		constr.gridy = row;
		constr.gridwidth = 3;
		constr.insets = new Insets(GROUP_SPACING, 0, 0, 0);
		panel.add(alertLabel, constr);
		constr.gridwidth = 1;
		row++;

		return panel;
	}

	private void buildUI() {
		JPanel rootPane;

		/* Build UI */
		rootPane = new JPanel(new BorderLayout());
		rootPane.setBorder(new EmptyBorder(8, 8, 8, 8));

		/* Entry area */
		rootPane.add(buildEntryUI(), BorderLayout.CENTER);

		/* Commit */
		setContentPane(rootPane);
	}

	public WPTransformDialog(Window window, String panelName, MediaSource.Plugin plugin) {
		super(window, panelName + " - Transform", plugin);

		// This must be set before buildUI, because the Linked checkbox and the reference scales
		// start from it.
		scalingLinked = true;

		// Fields are read before buildUI because every control takes its initial value from them.
		readPluginArgs();
		buildUI();
		alertAdapter = new RPCAlertAdapter(alertLabel);
		plugin.addInvokeAdapter(alertAdapter);
	}

	@Override
	public void dispose() {
		// The adapter is removed before the dialog is disposed, so the plugin no longer reaches
		// the alert label through it.
		plugin.removeInvokeAdapter(alertAdapter);
		super.dispose();
	}
}
