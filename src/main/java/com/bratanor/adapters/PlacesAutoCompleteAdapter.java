/*
 * Supplies place-description strings to an autocomplete view from the Places autocomplete web API.
 * The filter calls autocomplete on its worker thread with the typed text, then swaps resultList on
 * the UI thread. getCount and getItem read only resultList, not the ArrayAdapter's own storage.
 * autocomplete builds a GET URL limited to UK components, reads the whole response body, and
 * collects each prediction's description.
 */
package com.bratanor.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
  private static final String LOG_TAG = "ExampleApp";

  private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
  private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
  private static final String OUT_JSON = "/json";
  private static final String API_KEY = "YOUR_API_KEY";

  /**
   * Null until the first result arrives; getCount treats null as zero rows.
   */
  private ArrayList<String> resultList;

  public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
  }

  @Override
  public int getCount() {
    return resultList == null ? 0 : resultList.size();
  }

  @Override
  public String getItem(int index) {
    // Any exception, such as a null list or an index out of range, yields an empty string instead
    // of a crash.
    String address;
    try {
      address = resultList.get(index);
    } catch (Exception e) {
      address = "";
    }
    return address;
  }

  @Override
  public Filter getFilter() {
    Filter filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = new FilterResults();
        // A null constraint leaves values null and count zero.
        if (constraint != null) {
          // Retrieve the autocomplete results. This runs on a worker thread, so the shown list is
          // only replaced in publishResults, on the UI thread.
          ArrayList<String> places = autocomplete(constraint.toString());

          // Assign the data to the FilterResults
          filterResults.values = places;
          filterResults.count = places == null ? 0 : places.size();
        }
        return filterResults;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        if (constraint != null) {
          // With a null constraint the previous list is kept. A failed request stores null, which
          // getCount reads as empty.
          resultList = (ArrayList<String>) results.values;
        }
        // Invalidates the list when nothing matched, and refreshes it otherwise.
        if (results != null && results.count > 0) {
          notifyDataSetChanged();
        } else {
          notifyDataSetInvalidated();
        }
      }
    };
    return filter;
  }

  /**
   * Returns null when the URL or connection fails. On a JSON error it returns null if parsing
   * failed before the list was made, or the entries read so far. For example, with three
   * predictions where the second lacks "description", only the first is returned.
   */
  private ArrayList<String> autocomplete(String input) {
    ArrayList<String> resultList = null;

    HttpURLConnection conn = null;
    StringBuilder jsonResults = new StringBuilder();
    try {
      StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
      sb.append("?key=" + API_KEY);
      sb.append("&components=country:uk");
      // UTF-8 URL encoding keeps spaces and & in the typed text from breaking the query string.
      sb.append("&input=" + URLEncoder.encode(input, "utf8"));
      URL url = new URL(sb.toString());

      conn = (HttpURLConnection) url.openConnection();
      InputStreamReader in = new InputStreamReader(conn.getInputStream());
      // Load the results into a StringBuilder
      int read;
      // Copies the response 1024 chars at a time until read returns -1 at end of stream.
      char[] buff = new char[1024];
      while ((read = in.read(buff)) != -1) {
        jsonResults.append(buff, 0, read);
      }
    } catch (MalformedURLException e) {
      Log.e(LOG_TAG, "Error processing Places API URL", e);
      return resultList;
    } catch (IOException e) {
      Log.e(LOG_TAG, "Error connecting to Places API", e);
      return resultList;
    } finally {
      // Runs on the success path and on both error returns.
      if (conn != null) {
        conn.disconnect();
      }
    }

    try {
      // Create a JSON object hierarchy from the results
      JSONObject jsonObj = new JSONObject(jsonResults.toString());
      // Throws JSONException if "predictions" is absent, which ends in the catch below.
      JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

      // Extract the Place descriptions from the results
      resultList = new ArrayList<>(predsJsonArray.length());
      for (int i = 0; i < predsJsonArray.length(); i++) {
        JSONObject jsonObject = predsJsonArray.getJSONObject(i);
        String description = jsonObject.getString("description");
        resultList.add(description);
      }
    } catch (JSONException e) {
      Log.e(LOG_TAG, "Cannot process JSON results", e);
    }

    return resultList;
  }
}
