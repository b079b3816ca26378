/*
 * Keeps a cached list of areas on the application object and builds a two-spinner dialog for
 * picking a province and one of its cities. SetAreaList fills that cache. It calls
 * toolSystem.getAreaList and stores the raw XML in the background. If that fails, it falls back to
 * stored history. OpenSetArea reads the cache, so it returns null until the cache holds at least
 * one area. On confirm, the chosen id and title are written to the "WorkerRight" preferences as
 * AREA_ID and AREA_Name, then passed to any registered SetAreaListener. In both spinners, position
 * 0 is a "无" placeholder, so list index equals position minus one.
 */
package com.sydara.dgwq.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sydara.dgwq.MyApp;
import com.sydara.dgwq.R;
import com.sydara.dgwq.listener.SetAreaEvent;
import com.sydara.dgwq.listener.SetAreaListener;
import com.sydara.dgwq.util.AreaData;
import com.sydara.dgwq.util.DatabaseManager;
import com.sydara.dgwq.util.ResultData;
import com.sydara.dgwq.util.SaveHistoryThread;
import com.sydara.dgwq.util.ToolSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AreaSelect {
	private List<AreaData> provinces;
	private List<AreaData> cities;
	private List<String> provices_str;
	private List<String> cities_str;
	private List<AreaData> all_areas;
	private Context currentContext;
	private SharedPreferences sharePre;
	/**
	 * Raw collection created lazily as a HashSet on the first add, so adding the same listener
	 * twice keeps one entry and notification order is not defined.
	 */
	private Collection listeners;
	/**
	 * Stays 0 here; together with link type 300 it is the key under which the area XML is saved
	 * and later read back by getHistory.
	 */
	private int dataID = 0;
	/**
	 * Set only when the saved area is a city; the province listener reuses it to reselect that
	 * city whenever its province is shown again.
	 */
	private int cityID = 0;
	private ToolSystem toolSystem=new ToolSystem();
	public AreaSelect() {
	}

	/**
	 * 检查或加载区域列表到内存中
	 * @param context
	 * @return true/false
	 */
	public boolean SetAreaList(Context context) {
		// Returns true whenever no exception occurs, including when the cache was already filled;
		// any exception yields false.
		boolean result = false;
		try {
			MyApp myapp = (MyApp) context.getApplicationContext();
			// Only a null cache triggers loading; an empty list counts as already loaded.
			if (myapp.getAreas()==null) {
				ResultData resultData = toolSystem.getAreaList();
				if (resultData.isSucc()) {
					all_areas = (List<AreaData>) resultData.getData();
					myapp.setAreas(all_areas);
					// Saves the fetched XML under dataID and 300 so a later failed fetch can
					// rebuild the list through getHistory.
					SaveHistoryThread tSave = new SaveHistoryThread(context, dataID,300,resultData.getXml());
					tSave.start();
				} else {
					// getHistory reads through currentContext, so it is set here in case OpenSetArea
					// has not run yet.
					currentContext = myapp;
					all_areas = getHistory(dataID, 300);
					myapp.setAreas(all_areas);
				}
			}
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	public AlertDialog.Builder OpenSetArea(final Context context) {
		currentContext = context;

		// 获取区域列表，并根据数据情况设置当前的区域信息ID
		MyApp myapp = (MyApp) context.getApplicationContext();
		all_areas = myapp.getAreas();

		// Callers must handle null, which means SetAreaList has not put any areas in the cache.
		if (all_areas == null || all_areas.size() < 1) return null;

		sharePre = context.getSharedPreferences("WorkerRight", 0);

		// 0 means no area has been saved yet.
		int curArea_ID = sharePre.getInt("AREA_ID", 0);
		provinces = new ArrayList<AreaData>();
		cities = new ArrayList<AreaData>();
		cityID = 0;
		int provinceID = 0;

		// 创建省市列表

		provinces = toolSystem.getAreaByPID(6, all_areas);
		// With nothing saved, the city list starts as the first province's cities while provinceID
		// stays 0. This throws if getAreaByPID returns no provinces.
		if (curArea_ID == 0) {
			cities = toolSystem.getAreaByPID(provinces.get(0).getId(), all_areas);
			provinceID = 0;
		} else if (isProvince(curArea_ID, provinces)) {
			provinceID = curArea_ID;
			cities = toolSystem.getAreaByPID(provinceID, all_areas);
		} else {
			AreaData cityData = getAreaData(curArea_ID, all_areas);
			if (cityData != null) {
				cityID = curArea_ID;
				provinceID = cityData.getPid();
				cities = toolSystem.getAreaByPID(provinceID, all_areas);
			}
		}

		provices_str = new ArrayList<String>();
		cities_str = new ArrayList<String>();

		for (int i = 0; i < provinces.size(); i++) {
			provices_str.add(provinces.get(i).getTitle());
		}

		for (int i = 0; i < cities.size(); i++) {
			cities_str.add(cities.get(i).getTitle());
		}

		// The placeholder is inserted after the titles, shifting each title one place down. That
		// is why the selections below add 1.
		provices_str.add(0, "无");
		cities_str.add(0, "无");

		// Gives -1 when provinceID is 0 or absent. For example, a saved city at index 2 of cities
		// gives citySID 2 and spinner position 3.
		int provinceSID = getPosition(provinceID, provinces);
		int citySID = -1;
		if (cityID != 0) {
			citySID = getPosition(cityID, cities);
		}

		LayoutInflater factory = LayoutInflater.from(context);
		final View area_layout = factory.inflate(R.layout.area_layout, null);
		final Spinner province = (Spinner) area_layout.findViewById(R.id.province);
		final Spinner city = (Spinner) area_layout.findViewById(R.id.city);

		ArrayAdapter<String> province_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				provices_str);
		province_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		province.setAdapter(province_adapter);

		final ArrayAdapter<String> city_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, cities_str);
		city_adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		city.setAdapter(city_adapter);

		if (provinceSID < 0) {
			province.setSelection(0);
		} else {
			province.setSelection(provinceSID + 1);
		}

		if (citySID < 0) {
			city.setSelection(0);
		} else {
			city.setSelection(citySID + 1);
		}

		province.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder, so choosing it leaves only "无" in the city
				// spinner.
				if (position != 0) {
					// Refills the same list the city adapter holds, so notifyDataSetChanged shows
					// the new titles; assigning a new list would leave the adapter on the old one.
					cities_str.clear();

					cities = toolSystem.getAreaByPID(provinces.get(position - 1).getId(),
							all_areas);
					for (int i = 0; i < cities.size(); i++) {
						cities_str.add(cities.get(i).getTitle());
					}
					cities_str.add(0, "无");

					// cityID keeps the value from opening, so the saved city is reselected only
					// when its own province is chosen; elsewhere the spinner falls back to "无".
					int citySID = -1;
					if (cityID != 0) {
						citySID = getPosition(cityID, cities);
					}

					if (citySID < 0) {
						city.setSelection(0);
					} 
					else {
						city.setSelection(citySID + 1);
					}
					city_adapter.notifyDataSetChanged();

				} else {
					cities_str.clear();
					cities_str.add(0, "无");
					city_adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return new AlertDialog.Builder(context).setTitle(currentContext.getResources().getString(R.string.set_area_title))
				.setView(area_layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// ArrayAdapter item ids equal positions, so subtracting 1 maps a selection
						// back into cities or provinces. If a province is chosen with city "无",
						// the province is saved. If the province is "无", id 0 and an empty name
						// are saved.
						SharedPreferences.Editor sharedata = currentContext.getSharedPreferences("WorkerRight", 0).edit();
						int result_id = 0;
						String area_name = "";

						if (province.getSelectedItemId() > 0 && city.getSelectedItemId() > 0) {
							result_id = cities.get((int) city.getSelectedItemId() - 1).getId();
							area_name = cities.get((int) city.getSelectedItemId() - 1).getTitle();
						} else if (province.getSelectedItemId() > 0 && city.getSelectedItemId() < 1) {
							result_id = provinces.get((int) province.getSelectedItemId() - 1).getId();
							area_name = provinces.get((int) province.getSelectedItemId() - 1).getTitle();
						}

						sharedata.putInt("AREA_ID", result_id);
						sharedata.putString("AREA_Name", area_name);
						sharedata.commit();
						if (listeners != null) {
							// The event source here is this click listener, not the AreaSelect
							// instance.
							SetAreaEvent se = new SetAreaEvent(this, result_id, area_name);
							notifySetAreaListeners(se);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

	}

	/**
	 * Returns the index of the first entry with a matching id, or -1 when there is none.
	 */
	private int getPosition(int id, List<AreaData> areaData) {
		int result = -1;
		for (int i = 0; i < areaData.size(); i++) {
			if (areaData.get(i).getId() == id) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Linear scan of the given list, which is the province list in OpenSetArea.
	 */
	private boolean isProvince(int area_id, List<AreaData> areaData) { 
		boolean result = false;
		for (int i = 0; i < areaData.size(); i++) {
			if (areaData.get(i).getId() == area_id) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Searches the full area list and returns the first entry with that id, or null.
	 */
	private AreaData getAreaData(int area_id, List<AreaData> areaData) {
		AreaData result = null;
		AreaData temp;
		for (int i = 0; i < areaData.size(); i++) {
			temp = areaData.get(i);
			if (temp.getId() == area_id) {
				result = temp;
				break;
			}
		}
		return result;
	}

	public void addSetAreaListener(SetAreaListener listener) {
		if (listeners == null) {
			listeners = new HashSet();
		}
		listeners.add(listener);
	}
	
	public void removeSetAreaListener(SetAreaListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Iterates the live set, so a listener must not add or remove listeners inside doAction.
	 */
	private void notifySetAreaListeners(SetAreaEvent se) {
		if (listeners != null) {
			for (Iterator iter = listeners.iterator(); iter.hasNext();) {
				SetAreaListener setListener = (SetAreaListener) iter.next();
				setListener.doAction(se);
			}
		}
	}

	
	/**
	 * Needs currentContext to be set before the call; the XML is parsed with
	 * toolSystem.readAreaXML.
	 */
	private List<AreaData> getHistory(int dataID, int linkType) {
		DatabaseManager dbMgr = new DatabaseManager(currentContext);
		String Xml = dbMgr.getHistoryDataXml(dataID,linkType);
		return toolSystem.readAreaXML(Xml);
	}
}
