/*
 * Edits map filters on a working copy: three fill toggles seeded from Datas.highFill, middleFill
 * and lowFill, and per-category tag lists rebuilt from Datas.tag, with selectedTag holding the
 * currently selected tags. The constructor must run copyTag before initAll and initRecyclerView,
 * since both read tag and selectedTag. Apply writes the toggles and the rebuilt tags back to Datas
 * and calls cancel(); Cancel and Back only dismiss, so the working copy is dropped. The all
 * checkbox clears every selection, and tapping a top-level Users row expands or collapses its
 * children through TagAdapter.
 */
package com.melmetor.ccn.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melmetor.ccn.R;
import com.melmetor.ccn.adapter.TagAdapter;
import com.melmetor.ccn.adapter.TagSectionAdapter;
import com.melmetor.ccn.process.ItemClickSupport;
import com.melmetor.ccn.process.ViewProcess;
import com.melmetor.ccn.vo.Datas;
import com.melmetor.ccn.vo.Setting;
import com.melmetor.ccn.vo.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilterDialog extends Dialog {

	/**
	 * RGB hex without '#'; setFillBtnColor adds the prefix.
	 */
	private static final String COLOR_GREEN = "2fa35e";
	private static final String COLOR_YELLOW = "eabd38";
	private static final String COLOR_RED = "e54537";

	private HashMap<String, List<Tag>> tag;
	/**
	 * Toggles are edited here and reach Datas only when Apply is pressed.
	 */
	private boolean tempHigh = Datas.highFill, tempMiddle = Datas.middleFill, tempLow = Datas.lowFill;
	/**
	 * Shared with TagAdapter through its constructor, so both see the same selection map.
	 */
	public HashMap<String, List<Tag>> selectedTag = new HashMap<>();
	private Button btnHigh, btnMiddle, btnLow;
	private TextView textAll;
	private CheckBox btnAll;
	private TagAdapter adapter;
	private Context context;

	public FilterDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_filter);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Height is 90% of the screen, e.g. 1920 px gives 1728 px.
		lp.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.90);

		this.context = context;
		copyTag();
		initFill();
		initAll();
		initRecyclerView();
		initBtn();
	}

	private void initFill() {
		btnHigh = findViewById(R.id.btn_high);
		btnMiddle = findViewById(R.id.btn_middle);
		btnLow = findViewById(R.id.btn_low);

		// The high and middle buttons show the thresholds from Setting; the low button keeps its
		// layout text.
		btnHigh.setText("~ " + Setting.g2y + "%");
		btnMiddle.setText("~ " + Setting.y2r + "%");

		setFillBtnColor(btnHigh, tempHigh, COLOR_GREEN);
		setFillBtnColor(btnMiddle, tempMiddle, COLOR_YELLOW);
		setFillBtnColor(btnLow, tempLow, COLOR_RED);

		btnHigh.setOnClickListener(new FillClickListener());
		btnMiddle.setOnClickListener(new FillClickListener());
		btnLow.setOnClickListener(new FillClickListener());
	}

	private void setFillBtnColor(Button btn, boolean selected, String color) {
		if (selected) {
			btn.setTextColor(Color.WHITE);
			btn.setBackgroundColor(Color.parseColor("#" + color));
		} else {
			// Prefixing "33" forms an #AARRGGBB value, so an unselected button shows the same hue
			// with low alpha and dark text.
			btn.setBackgroundColor(Color.parseColor("#33" + color));
			btn.setTextColor(Color.parseColor("#3e3a39"));
		}
	}

	private void initAll() {
		textAll = findViewById(R.id.text_all_products);
		btnAll = findViewById(R.id.btn_check);
		// Checked only when copyTag found no selected tag, because lists are only created for
		// categories with selections.
		btnAll.setChecked(selectedTag.isEmpty());
		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forced back to checked, so tapping the box can never uncheck it.
				btnAll.setChecked(true);

				// Clears flags on the working copy only; Datas changes just on Apply.
				for (String key : Datas.category) {
					selectedTag.remove(key);
					for (Tag item : tag.get(key)) {
						item.isSelected = false;
						item.selectedChildCount = 0;
						adapter.checkItemEvent(item);

						for (Tag child : item.child) {
							child.isSelected = false;
							adapter.checkItemEvent(item);
						}
					}
				}
			}
		});

	}

	private void initRecyclerView() {
		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new TagAdapter(context, tag, selectedTag, btnAll);
		List<TagSectionAdapter.Section> sections = new ArrayList<>();
		// Each section starts at the running item count, e.g. category sizes 3 and 2 give section
		// starts 0 and 3.
		int position = 0;
		for (String key : Datas.category) {
			TagSectionAdapter.Section section = new TagSectionAdapter.Section(position, getSectionTitle(key));
			sections.add(section);
			position += tag.get(key).size();
		}
		// Sized array passed to toArray so it returns a Section[].
		TagSectionAdapter.Section[] dummy = new TagSectionAdapter.Section[sections.size()];
		TagSectionAdapter sectionAdapter = new TagSectionAdapter(context, adapter);
		sectionAdapter.setSections(sections.toArray(dummy));
		ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
				new ItemClickSupport.OnItemClickListener() {
					@Override
					public void onItemClicked(RecyclerView recyclerView, int position, View v) {
						// Header rows are ignored; other positions are mapped back to TagAdapter
						// indexes.
						if(!sectionAdapter.isSectionheaderPosition(position)) {
							int selectedPosition = sectionAdapter.sectionedPositionToPosition(position);
							Tag item = adapter.getItem(selectedPosition);
							// Users 항목의 하위 목록 펼치기/접기
							if(item.category.equals("Users") &&
									!item.isChild) {
								item.isShow = !(item.isShow);
								if (item.isShow)
									adapter.add(item, selectedPosition);
								else
									adapter.remove(item, selectedPosition);
							}
						}
					}
				}
		);
		recyclerView.setAdapter(sectionAdapter);
	}
	private void initBtn() {
		Button btnCancel = findViewById(R.id.btn_cancel);
		Button btnApply = findViewById(R.id.btn_apply);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Apply commits the toggles and replaces Datas.tag with the working copy. cancel()
				// fires any OnCancelListener, which dismiss() alone does not, so callers can tell
				// Apply apart from Cancel or Back.
				Datas.highFill = tempHigh;
				Datas.middleFill = tempMiddle;
				Datas.lowFill = tempLow;
				Datas.tag = tag;
				cancel();
			}
		});

		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Back dismisses without cancel, so the commit path is not signalled; returning
				// false lets default handling continue.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
				}
				return false;
			}
		});
	}

	private void copyTag() {
		tag = new HashMap<>();
		for (String key : Datas.category) {
			// Guards against duplicate category keys, so a repeated category is copied only once.
			if (tag.get(key) == null) {
				tag.put(key, new ArrayList<Tag>());
				// Datas.tag must hold a list for every key in Datas.category, or this loop fails.
				for (Tag item : Datas.tag.get(key)) {
					tag.get(key).add(new Tag(item));
					// Selection lists are created lazily and checked with contains, so each tag
					// appears once and categories with nothing selected have no key.
					if (item.isSelected) {
						if (selectedTag.get(key) == null)
							selectedTag.put(key, new ArrayList<Tag>());
						if (!selectedTag.get(key).contains(item))
							selectedTag.get(key).add(item);
					}
					// Only Users tags have their children scanned for selections.
					if(key.equals("Users")) {
						for(Tag child : item.child) {
							if(child.isSelected) {
								if (selectedTag.get(key) == null)
									selectedTag.put(key, new ArrayList<Tag>());
								if (!selectedTag.get(key).contains(child))
									selectedTag.get(key).add(child);

							}
						}
					}
				}
			}
		}
	}

	private String getSectionTitle(String category) {
		int idx;
		// Any category not matched here gets the Users title.
		if (category.equals("Product Type")) {
			idx = R.string.Product_Type;
		} else if (category.equals("Waste Type")) {
			idx = R.string.Waste_Type;
		} else if (category.equals("Location")) {
			idx = R.string.Location;
		} else if (category.equals("Custom")) {
			idx = R.string.Custom;
		} else {
			idx = R.string.Users;
		}

		return ViewProcess.getString(idx);
	}

	/**
	 * Identifies the button by reference; any view other than high or middle takes the low branch,
	 * so only the three fill buttons should use it. Each click flips the matching temp flag and
	 * recolours that button.
	 */
	class FillClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean flag;
			String color;
			if (v == btnHigh) {
				tempHigh = !(tempHigh);
				flag = tempHigh;
				color = COLOR_GREEN;
			} else if (v == btnMiddle) {
				tempMiddle = !(tempMiddle);
				flag = tempMiddle;
				color = COLOR_YELLOW;
			} else {
				tempLow = !(tempLow);
				flag = tempLow;
				color = COLOR_RED;
			}
			setFillBtnColor((Button) v, flag, color);
		}
	}

}
