/*
 * Shows the user's points and rankings overall, for the month and for the week. onCreateView
 * inflates the layout and, when MainActivity.gcmId is set, starts a GET_RADARGAMEINFO request for
 * that id. Its onPostExecute override parses the JSON answer and fills six TextViews. Without an
 * id no request is made and the layout is returned unchanged.
 */
package net.quanelix.radarmobilemobile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.quanelix.radarmobilemobilev2.DBServiceQueryFragment;
import net.quanelix.radarmobilemobilev2.MainActivity;
import net.quanelix.radarmobilemobilev2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassementFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false, so the container only supplies layout parameters and the view is
        // added to it later rather than here.
        View rootView = inflater.inflate(R.layout.fragment_classement, container, false);
        // The id must be neither null nor empty; either case skips the request.
        if (MainActivity.gcmId != null && !MainActivity.gcmId.equals("")) {
            // The answer fills the views once it arrives, so the screen shows at once. A failed
            // request gives a null result, and the views keep their default texts.
            DBServiceQueryFragment service = new DBServiceQueryFragment(getActivity(), null) {
                @Override
                protected void onPostExecute(String result) {
                    if (result != null) {
                        try {
                            // A reply that is not JSON is logged by the outer catch and leaves
                            // every view unchanged.
                            JSONObject serverDataObject = new JSONObject(result);
                            try {
                                // All seven values are read before any view is touched, so one
                                // missing or non-integer key makes getInt throw into the inner
                                // catch and no text is updated.
                                Integer points = serverDataObject.getInt("points");
                                Integer classement = serverDataObject.getInt("classement");
                                Integer total = serverDataObject.getInt("nbTotal");
                                Integer pointsMonth = serverDataObject.getInt("points_month");
                                Integer classementMonth = serverDataObject.getInt("classement_month");
                                Integer pointsWeek = serverDataObject.getInt("points_week");
                                Integer classementWeek = serverDataObject.getInt("classement_week");
                                TextView txtPoints = (TextView) rootView.findViewById(R.id.textPoints);
                                // Zero or a negative count shows the points label followed by a
                                // no-points phrase instead of a number.
                                if (points == null || points <= 0) {
                                    txtPoints.setText(getString(R.string.textPoints) + "Pas de points pour l'instant");
                                } else {
                                    txtPoints.setText(getString(R.string.textPoints) + points);
                                }
                                TextView txtClassement = (TextView) rootView.findViewById(R.id.TextClassement);
                                if (classement == null || classement <= 0) {
                                    txtClassement.setText("");
                                } else {
                                    // The ranking template's "xxx" becomes the rank and "yyy" the
                                    // total, so rank 4 out of 120 turns "xxx/yyy" into "4/120"; a
                                    // rank of zero or less empties the line instead.
                                    String ch = getString(R.string.textClassement).replace("xxx", String.valueOf(classement));
                                    txtClassement.setText(ch.replace("yyy", String.valueOf(total)));
                                }
                                // The monthly points follow the same zero-or-less rule as the
                                // overall ones.
                                TextView txtPointsMonth = (TextView) rootView.findViewById(R.id.TextPointsMonth);
                                if (pointsMonth == null || pointsMonth <= 0) {
                                    txtPointsMonth.setText(getString(R.string.textPoints) + "Pas de points pour l'instant");
                                } else {
                                    txtPointsMonth.setText(getString(R.string.textPoints) + pointsMonth);
                                }
                                TextView txtClassementMonth = (TextView) rootView.findViewById(R.id.TextClassementMonth);
                                if (classementMonth == null || classementMonth <= 0) {
                                    txtClassementMonth.setText("");
                                } else {
                                    String ch2 = getString(R.string.textClassement).replace("xxx", String.valueOf(classementMonth));
                                    // The monthly and weekly rankings reuse the overall nbTotal as
                                    // their "yyy" value.
                                    txtClassementMonth.setText(ch2.replace("yyy", String.valueOf(total)));
                                }
                                TextView txtPointsWeek = (TextView) rootView.findViewById(R.id.TextPointsWeek);
                                if (pointsWeek == null || pointsWeek <= 0) {
                                    txtPointsWeek.setText(getString(R.string.textPoints) + "Pas de points pour l'instant");
                                } else {
                                    txtPointsWeek.setText(getString(R.string.textPoints) + pointsWeek);
                                }
                                TextView txtClassementWeek = (TextView) rootView.findViewById(R.id.TextClassementWeek);
                                if (classementWeek == null || classementWeek <= 0) {
                                    txtClassementWeek.setText("");
                                } else {
                                    String ch3 = getString(R.string.textClassement).replace("xxx", String.valueOf(classementWeek));
                                    txtClassementWeek.setText(ch3.replace("yyy", String.valueOf(total)));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // The request name goes first and the id second; onPostExecute above receives the
            // answer.
            service.execute("GET_RADARGAMEINFO", MainActivity.gcmId);
        }
        // rootView is captured by the anonymous class, which later updates its views in place.
        return rootView;
    }
}
