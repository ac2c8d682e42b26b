/*
 * A dialog that edits a transform (mirror, scaling, translation and rotation) kept as a JSON-RPC
 * "update" request in the remotable's RPC argument. The constructor parses that argument into
 * fields, with a default for each group, then builds checkboxes and scroll bars seeded from those
 * fields. Each control's listener writes its field and calls updateFilterArgs, which serializes
 * every field into a fresh request and hands it to the remotable. The two scaling bars can be
 * linked, so that moving one rescales the other by the same ratio.
 */
package jalmera.parsec.remote;

import java.awt.Adjustable;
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

//-------------------------------------------------------------------------
public class WTransformDialog extends WFilterDialog {


	//----------------------------------------
	private void readFilterArgs() {
		// Any failure here leaves an empty root, so every group below falls back to its default.
		// This covers a null remotable, a null string turned into an unparsable "", and malformed
		// JSON.
		JSONObject root;
		try {
			String jsonData = getRemotable().getRPCArg();
			root = new JSONObject((jsonData!=null) ? jsonData : "");
		} catch (Throwable e) {

			root = new JSONObject();
		}

		// A jsonrpc other than "2.0", a method other than "update", or no params object leaves params
		// empty.
		JSONObject params;
		try {
			if (!root.getString("jsonrpc").equals("2.0")) {
				throw new JSONException("");
			}
			if (!root.getString("method").equals("update")) {
				throw new JSONException("");
			}
			params = root.getJSONObject("params");
		} catch (Throwable e) {
			params = new JSONObject();
		}

		// Each group is read in its own try, so one bad group resets only itself. A one-element
		// array such as [true] sets mirrorX and then throws on index 1, and the catch resets both
		// axes to false.
		try {
			JSONArray mirror = params.getJSONArray("mirror");
			mirrorX = mirror.getBoolean(0);
			mirrorY = mirror.getBoolean(1);
		} catch (Throwable e) {
			mirrorX = false;
			mirrorY = false;
		}

		// Values are factors, with 1.0 meaning unscaled; the bars show them as percent.
		try {
			JSONArray scaling = params.getJSONArray("scaling");
			scalingX = scaling.getDouble(0);
			scalingY = scaling.getDouble(1);
		} catch (Throwable e) {
			scalingX = 1.0;
			scalingY = 1.0;
		}

		try {
			JSONArray translation = params.getJSONArray("translation");
			translationX = translation.getDouble(0);
			translationY = translation.getDouble(1);
		} catch (Throwable e) {
			translationX = 0.0;
			translationY = 0.0;
		}

		// Only the first element is read, in degrees, matching the angle bar.
		try {
			JSONArray rotation = params.getJSONArray("rotation");
			this.rotation = rotation.getDouble(0);
		} catch (Throwable e) {
			this.rotation = 0.0;
		}
	}

	private void updateFilterArgs() {
		// Uses the same keys that readFilterArgs expects, so a written argument reads back to the
		// same fields. Doubles go through Double.toString, so scalingX 1.5 gives "1.5" and
		// rotation 0.0 gives "0.0".
		StringBuilder json = new StringBuilder();
		json.append("{\n");
		json.append("  \"jsonrpc\": \"2.0\",\n");
		json.append("  \"method\": \"update\",\n");
		json.append("  \"params\":\n");
		json.append("  {\n");
		json.append("    \"mirror\": [").append(mirrorX).append(", ").append(mirrorY).append("],\n");
		json.append("    \"scaling\": [").append(scalingX).append(", ").append(scalingY).append("],\n");
		json.append("    \"translation\": [").append(translationX).append(", ").append(translationY).append("],\n");
		json.append("    \"rotation\": [").append(this.rotation).append("]\n");
		json.append("  }\n");
		json.append("}");
		// This runs after each user change, so the remotable gets the full state every time, not
		// just the changed value.
		getRemotable().updateRPCArg(json.toString());
	}


	/**
	 * Heading row with the title on the left and an optional control, such as the Linked checkbox,
	 * on the right.
	 */
	private JComponent buildGroupHeading(String title, JComponent extra) {
		JPanel stroke = new JPanel(new BorderLayout());
		stroke.add(new JLabel(title), BorderLayout.WEST);
		if (extra!=null) {
			stroke.add(extra, BorderLayout.EAST);
		}
		return stroke; 
	}

	private JComponent buildEntryUI() {
		JPanel panel = new JPanel(new GridBagLayout());
		// All five bars share this preferred size, and a weightx of 1 then stretches them to the
		// panel width.
		Dimension scrollSize = new Dimension(100,10);

		JCheckBox xMirror = new JCheckBox("X Mirror", this.mirrorX);
		xMirror.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				mirrorX = ((JCheckBox)event.getSource()).isSelected();
				updateFilterArgs();
			}
		});

		JCheckBox yMirror = new JCheckBox("Y Mirror", this.mirrorY);
		yMirror.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				mirrorY = ((JCheckBox)event.getSource()).isSelected();
				updateFilterArgs();
			}
		});

		// Toggling Linked only changes ratio tracking and sends no update itself.
		JCheckBox linked = new JCheckBox("Linked", scalingLinked);

		// The reachable value runs from min to max minus extent, which is 10 to 300 percent, or
		// factors 0.1 to 3.0. The minimum of 10 also keeps the linked-ratio divisions away from
		// zero.
		scalingBarX = new JScrollBar(Adjustable.HORIZONTAL, 100, 10, 10, 300+10);
		scalingBarY = new JScrollBar(Adjustable.HORIZONTAL, 100, 10, 10, 300+10);
		// Listeners are not attached yet, so seeding sends no update. Adding 0.5 rounds, so 1.255
		// gives 126, and setValue clamps out-of-range factors, so 5.0 becomes 300.
		scalingBarX.setValue( (int)((scalingX * 100.0) + 0.5) );
		scalingBarY.setValue( (int)((scalingY * 100.0) + 0.5) );
		scalingLabelX = new WLabel(Integer.toString(scalingBarX.getValue())+'%', "999%");
		scalingLabelY = new WLabel(Integer.toString(scalingBarY.getValue())+'%', "999%");
		// Initial reference pair for linked scaling, taken from the clamped bar values because
		// scalingLinked starts true.
		linkedScaleX = scalingBarX.getValue() / 100.0;
		linkedScaleY = scalingBarY.getValue() / 100.0;
		scalingBarX.setPreferredSize(scrollSize);
		scalingBarY.setPreferredSize(scrollSize);

		linked.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				boolean scalingLinkedNew = ((JCheckBox)event.getSource()).isSelected();
				// The reference is retaken only when the link goes from off to on, so the kept
				// ratio is the one between the bars at that moment.
				if ((scalingLinked == false) && (scalingLinkedNew == true)) {
					linkedScaleX = scalingBarX.getValue() / 100.0;
					linkedScaleY = scalingBarY.getValue() / 100.0;
				}
				scalingLinked = scalingLinkedNew;
			}
		});

		scalingBarX.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				scalingX = (double) event.getValue() / 100.0;
				scalingLabelX.setText(Integer.toString(event.getValue()) + '%');
				// linkedScaleAdjust marks the event caused by the setValue below. Example: with
				// references X 1.0 and Y 2.0, dragging X to 150 gives relative 1.5 and sets Y to
				// 300. The Y listener then updates scalingY and its label but skips linking and
				// the update. As a result, updateFilterArgs runs once, after both fields hold
				// their new values.
				if (linkedScaleAdjust==false) {
					if (scalingLinked==true) {
						double relative = scalingX / linkedScaleX;
						double linkedScale = linkedScaleY * relative;
						linkedScaleAdjust = true;
						scalingBarY.setValue((int)((linkedScale * 100.0) + 0.5));
						linkedScaleAdjust = false;
					}
					updateFilterArgs();
				}
			}
		});
		scalingBarY.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				scalingY = (double) event.getValue() / 100.0;
				scalingLabelY.setText(Integer.toString(event.getValue()) + '%');
				// Same as the X handler with the axes swapped, using the same guard and the same
				// reference pair.
				if (linkedScaleAdjust==false) {
					if (scalingLinked==true) {
						double relative = scalingY / linkedScaleY;
						double linkedScale = linkedScaleX * relative;
						linkedScaleAdjust = true;
						scalingBarX.setValue((int)((linkedScale * 100.0) + 0.5));
						linkedScaleAdjust = false;
					}
					updateFilterArgs();
				}
			}
		});

		// Translation is held in hundredths, so the bar range of -80 to 80 stands for -0.8 to 0.8,
		// and Math.round turns 0.254 into 25. 000 is simply an int zero.
		JScrollBar offsetX = new JScrollBar(Adjustable.HORIZONTAL, 000, 5, -80, 80+5);
		JScrollBar offsetY = new JScrollBar(Adjustable.HORIZONTAL, 000, 5, -80, 80+5);
		offsetX.setValue( (int)Math.round(translationX * 100.0) );
		offsetY.setValue( (int)Math.round(translationY * 100.0) );
		translationLabelX = new WLabel(Integer.toString(offsetX.getValue()), "999");
		translationLabelY = new WLabel(Integer.toString(offsetY.getValue()), "999");
		offsetX.setPreferredSize(scrollSize);
		offsetY.setPreferredSize(scrollSize);

		offsetX.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				translationX = (double) event.getValue() / 100.0;
				translationLabelX.setText(Integer.toString(event.getValue()));
				updateFilterArgs();
			}
		});
		offsetY.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				translationY = (double) event.getValue() / 100.0;
				translationLabelY.setText(Integer.toString(event.getValue()));
				updateFilterArgs();
			}
		});

		// Whole degrees from -180 to 180. A fractional angle read in is rounded for display, and
		// moving the bar writes back a whole number.
		JScrollBar angle = new JScrollBar(Adjustable.HORIZONTAL, 0, 15, -180, 180+15);
		angle.setValue( (int)Math.round(rotation) );
		rotationLabel = new WLabel(Integer.toString(angle.getValue()), "-999");
		angle.setPreferredSize(scrollSize);
		angle.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent event) {
				rotation = (double) event.getValue();
				rotationLabel.setText(Integer.toString(event.getValue()));
				updateFilterArgs();
			}
		});

		// One constraints object is reused for every cell, so gridwidth and weightx are reset
		// after each use; otherwise later cells would inherit the span or the stretch.
		GridBagConstraints cons = new GridBagConstraints();
		cons.fill = GridBagConstraints.BOTH;

		// Three columns: axis label, stretching bar, and fixed-width value label. Group headings
		// span all three with a margin above.
		int y0 = 0;	// current row index
		int margin = 12;
		int vSpan = 3;
		int hSpan = 6;

		// Mirror
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 3; cons.insets = new Insets(0,0,0,0); panel.add(xMirror, cons);
		cons.gridwidth = 1;
		y0++;
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 3; cons.insets = new Insets(0,0,0,0); panel.add(yMirror, cons);
		cons.gridwidth = 1;
		y0++;


		// Scaling
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 3; cons.insets = new Insets(margin,0,0,0); panel.add(buildGroupHeading("Scaling", linked), cons);
		cons.gridwidth = 1;
		y0++;
		cons.gridx = 0; cons.gridy = y0; cons.insets = new Insets(vSpan,0,0,0); panel.add(new JLabel("X"), cons);
		cons.gridx = 1; cons.gridy = y0; cons.weightx = 1; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(scalingBarX, cons);
		cons.weightx = 0; cons.gridx = 2; cons.gridy = y0; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(scalingLabelX, cons);
		y0++;
		cons.gridx = 0; cons.gridy = y0; cons.insets = new Insets(vSpan,0,0,0); panel.add(new JLabel("Y"), cons);
		cons.gridx = 1; cons.gridy = y0; cons.weightx = 1; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(scalingBarY, cons);
		cons.weightx = 0; cons.gridx = 2; cons.gridy = y0; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(scalingLabelY, cons);
		y0++;

		// Translation
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 3; cons.insets = new Insets(margin,0,0,0); panel.add(buildGroupHeading("Translation", null), cons);
		cons.gridwidth = 1;
		y0++;
		cons.gridx = 0; cons.gridy = y0; cons.insets = new Insets(vSpan,0,0,0); panel.add(new JLabel("X"), cons);
		cons.gridx = 1; cons.gridy = y0; cons.weightx = 1; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(offsetX, cons);
		cons.weightx = 0; cons.gridx = 2; cons.gridy = y0; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(translationLabelX, cons);
		y0++;
		cons.gridx = 0; cons.gridy = y0; cons.insets = new Insets(vSpan,0,0,0); panel.add(new JLabel("Y"), cons);
		cons.gridx = 1; cons.gridy = y0; cons.weightx = 1; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(offsetY, cons);
		cons.weightx = 0; cons.gridx = 2; cons.gridy = y0; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(translationLabelY, cons);
		y0++;

		// Rotation
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 3; cons.insets = new Insets(margin,0,0,0); panel.add(buildGroupHeading("Rotation", null), cons);
		cons.gridwidth = 1;
		y0++;
		// The angle bar has no axis label, so it spans columns 0 and 1 on its own.
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 2; cons.weightx = 1; cons.insets = new Insets(vSpan,0,0,0); panel.add(angle, cons);
		cons.gridwidth = 1; cons.weightx = 0; cons.gridx = 2; cons.gridy = y0; cons.insets = new Insets(vSpan,hSpan,0,0); panel.add(rotationLabel, cons);
		y0++;


		// Alert Indicator
		this.alertIndicator = new WAlertIndicator(getRemotable(), 1);
		cons.gridx = 0; cons.gridy = y0; cons.gridwidth = 3; cons.insets = new Insets(margin,0,0,0); panel.add(alertIndicator, cons);
		cons.gridwidth = 1;
		y0++;

		return panel;
	}

	private void buildUI() {
		// 8 pixels of padding around the entry grid.
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new EmptyBorder(8,8,8,8));
		panel.add(buildEntryUI(), BorderLayout.CENTER);
		setContentPane(panel);
	}

	public WTransformDialog(Window owner, String title, ObjectRemotable remotable) {
		super(owner, title + " - Transform", remotable);

		// state variables
		this.scalingLinked = true;

		// build ui
		readFilterArgs();
		buildUI();
	}

	//----------------------------------------
	private boolean mirrorX = false;
	private boolean mirrorY = false;
	private double scalingX = 1.0;
	private double scalingY = 1.0;
	private double translationX = 0.0;
	private double translationY = 0.0;
	private double rotation = 0.0;
	/**
	 * True only while a scaling listener is moving the other bar. It stops that nested event from
	 * linking back or sending a second update.
	 */
	private boolean linkedScaleAdjust = false;
	/**
	 * Bar factors captured when linking was turned on; both listeners measure their ratio against
	 * this pair.
	 */
	private double linkedScaleX = 0.0;
	private double linkedScaleY = 0.0;
	/**
	 * Set to true in the constructor before the UI exists, and it sets the Linked checkbox's
	 * initial state.
	 */
	private boolean scalingLinked;

	private JLabel scalingLabelX;
	private JLabel scalingLabelY;
	private JScrollBar scalingBarX;
	private JScrollBar scalingBarY;
	private JLabel translationLabelX;
	private JLabel translationLabelY;
	private JLabel rotationLabel;

	private WAlertIndicator alertIndicator;

	// fixed width label sized to fit maxText
	private static class WLabel extends JLabel {
		/**
		 * maxText is the widest text expected, such as "999%" or "-999", so the label keeps one
		 * width while its text changes.
		 */
		public WLabel(String text, String maxText) {
			super(text);
			this.maxText = maxText;
		}

		@Override
		public Dimension getMinimumSize() {
			// The size is computed on the first call and cached, so a font change after that does
			// not resize the label.
			if (minSize==null) {
				Insets insets = getInsets(null);
				FontMetrics fm = getFontMetrics(getFont());
		
				int width = insets.left + fm.stringWidth(maxText) + insets.right;
				int height = insets.top + fm.getHeight() + insets.bottom;

				minSize = new Dimension(width, height);
			}
			return minSize;
		}

		@Override
		public Dimension getPreferredSize() {
			// Preferred size equals minimum size, so the label's width does not follow its current
			// text.
			return getMinimumSize();
		}

		private String maxText;
		private Dimension minSize;
	}

}
