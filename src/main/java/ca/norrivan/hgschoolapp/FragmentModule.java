/*
 * Restyles a shared module header from the current school profile held on MySchoolDay.app, for
 * module fragments. updateHeader reads the profile's appColor, headerImage and headerTextWhite,
 * then sets the header colour and height, an optional tiled seasonal texture, the text colours,
 * the student name, the reload and back icons and the spinner background, and finally refreshes
 * the tab bar. It does nothing until the fragment has a view. Buttons, spinner and
 * HeaderSpinnerAdapter rows pick black on a light appColor and white on a dark one, and
 * headerTextWhite decides instead once headerImage is longer than one character; the title text
 * switches to headerTextWhite only when a known texture matched.
 */
package ca.norrivan.hgschoolapp;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentModule extends Fragment {

    public ModuleCalendar calendarModule;

    /**
     * Only re-applies the tab bar appearance; refreshLogo forwards here, so the two behave alike
     * unless a subclass overrides refresh.
     */
    public void refresh() {
        MySchoolDay.app.setTabBarAppearance();
    }

    public void refreshLogo() {
        refresh();
    }

    public void setTitle(String title) {
        // Call only once the view exists: unlike updateHeader, this reads getView() without
        // checking it for null.
        TextView titleTextView = (TextView) getView().findViewById(R.id.module_title);
        titleTextView.setText(title);
    }

    /**
     * Only defers to the base class; the header height for the new orientation is applied only
     * when updateHeader runs again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public void updateHeader() {
        // The whole method is skipped while the fragment has no view, so calling it before the
        // view is created or after it is torn down does nothing.
        if (getView() != null) {
            View root = getView();

            // Plain app colour on module_header; a matching texture further down goes on
            // module_calendar_header, a different view, so this colour is not replaced by it.
            root.findViewById(R.id.module_header).setBackgroundColor(MySchoolDay.app.currentSchoolProfile.appColor);
            TextView moduleTitleTextView = (TextView) root.findViewById(R.id.module_title);
            moduleTitleTextView.setTypeface(FontCache.getFont("nunito-semibold"));

            MySchoolDay.app.updateStatusBar();

            // First choice of text colour comes from the brightness of appColor; when a texture
            // matches, headerTextWhite overwrites it further down.
            if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                ((TextView) root.findViewById(R.id.module_title)).setTextColor(Color.BLACK);
                // header_studentname is absent from some module layouts, so each access to it is
                // null-checked first.
                if (getView().findViewById(R.id.header_studentname) != null) {
                    ((TextView) root.findViewById(R.id.header_studentname)).setTextColor(Color.BLACK);
                }
            } else {
                ((TextView) root.findViewById(R.id.module_title)).setTextColor(Color.WHITE);
                if (getView().findViewById(R.id.header_studentname) != null) {
                    ((TextView) root.findViewById(R.id.header_studentname)).setTextColor(Color.WHITE);
                }
            }

            float density = getResources().getDisplayMetrics().density;
            // Density is rounded to a whole factor before multiplying, so density 2.625 gives px 3
            // and a header of 150 px in landscape or 210 px in portrait, instead of 131.25 and
            // 183.75.
            int px = Math.round(density);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The params object is changed and then set back, so the view requests a new
                // layout at the new height.
                ViewGroup.LayoutParams params = getView().findViewById(R.id.module_header).getLayoutParams();
                params.height = px * 50;
                getView().findViewById(R.id.module_header).setLayoutParams(params);
            } else {
                ViewGroup.LayoutParams params = getView().findViewById(R.id.module_header).getLayoutParams();
                params.height = px * 70;
                getView().findViewById(R.id.module_header).setLayoutParams(params);
            }



            // An empty or one-character headerImage means no texture; a longer name that matches
            // none of the names below leaves hasTexture false and the header untextured.
            if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {

                DisplayMetrics metrics = MySchoolDay.appContext.getResources().getDisplayMetrics();
                // Blank 50x50 bitmap that a matching name replaces; it is used only when
                // hasTexture ends up true.
                Bitmap textureBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
                boolean hasTexture = false;

                // The names are distinct and equals is case-sensitive, so at most one branch
                // matches, and "Pride" matches none.
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("pride")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.pride);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("snowflakes")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.snowflakes);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("halloween")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.halloween);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("spring")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.spring);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("spring2")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.spring2);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("thanksgiving")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.thanksgiving);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("remembrance")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.remembrance);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("fall")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.fall);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("garland")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.garland);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("winter")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.winter);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("beach")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.beach);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("shamrocks")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.shamrocks);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("books")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.books);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("exams")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.exams);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("easter")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.easter);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("summer")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.summer);
                    hasTexture = true;
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("valentine")) {
                    textureBitmap = BitmapFactory.decodeResource(MySchoolDay.appContext.getResources(), R.drawable.valentine);
                    hasTexture = true;
                }


                // When no name matched, module_calendar_header and the text colours are left as
                // set above.
                if (hasTexture) {

                    BitmapDrawable backgroundDrawable;

                    // Three textures become a 600x75 dp tile and the rest 150x75 dp, using
                    // unrounded density here: at density 2.0 that is 1200x150 or 300x150 px,
                    // repeated in both directions.
                    if (MySchoolDay.app.currentSchoolProfile.headerImage.equals("books") || MySchoolDay.app.currentSchoolProfile.headerImage.equals("remembrance") || MySchoolDay.app.currentSchoolProfile.headerImage.equals("summer")) {
                        backgroundDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(textureBitmap, (int) (600.0 * metrics.density), (int) (75.0 * metrics.density), true));
                    } else {
                        backgroundDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(textureBitmap, (int) (150.0 * metrics.density), (int) (75.0 * metrics.density), true));
                    }
                    backgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT,  Shader.TileMode.REPEAT);
                    root.findViewById(R.id.module_calendar_header).setBackground(backgroundDrawable);

                    // With a texture behind the text, headerTextWhite overrides the
                    // brightness-based colour chosen earlier.
                    if (! MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                        ((TextView) root.findViewById(R.id.module_title)).setTextColor(Color.BLACK);
                        if (getView().findViewById(R.id.header_studentname) != null) {
                            ((TextView) root.findViewById(R.id.header_studentname)).setTextColor(Color.BLACK);
                        }
                    } else {
                        ((TextView) root.findViewById(R.id.module_title)).setTextColor(Color.WHITE);
                        if (getView().findViewById(R.id.header_studentname) != null) {
                            ((TextView) root.findViewById(R.id.header_studentname)).setTextColor(Color.WHITE);
                        }
                    }
                }
            }


            // A StudentProfile is built from currentStudent on each call; only its name is used
            // here.
            StudentProfile studentProfile = new StudentProfile(MySchoolDay.app.currentStudent);
            String studentName = studentProfile.name;

            // Any other name is shown; for "Student1" the label is set to "", so the previous
            // student's name is cleared.
            if (!studentName.equals("Student1") && getView().findViewById(R.id.header_studentname) != null) {
                ((TextView) getView().findViewById(R.id.header_studentname)).setText(studentName);
            } else {
                // no student name shown for the default student
                if (getView().findViewById(R.id.header_studentname) != null) {
                    ((TextView) getView().findViewById(R.id.header_studentname)).setText("");
                }
            }

            // buttons

            int headerButtonColor = Color.WHITE;
            if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                headerButtonColor = Color.BLACK;
            }
            // Buttons follow the header precedence: a headerImage longer than one character hands
            // the choice to headerTextWhite, even when that name matched no texture.
            if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {
                if (MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                    headerButtonColor = Color.WHITE;
                } else {
                    headerButtonColor = Color.BLACK;
                }
            }


            ImageView reloadButton = (ImageView) root.findViewById(R.id.button_reload);
            ImageView backButton = (ImageView) root.findViewById(R.id.button_back);

            // Icons are drawn into a square of 40 rounded-density units: density 3 gives a 120x120
            // px bitmap.
            int dpHeight = 40 * px;
            Bitmap bitmap = Bitmap.createBitmap(dpHeight, dpHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            if (reloadButton != null) {

                RectF rect = new RectF(0, 0, dpHeight, dpHeight);

                HGSchoolStyleKit.drawButtonWebReload(canvas, rect, HGSchoolStyleKit.ResizingBehavior.AspectFit, headerButtonColor);

                reloadButton.setImageBitmap(bitmap);

            }

            if (backButton != null) {

                // The back icon gets its own bitmap and canvas; drawing it onto the reload bitmap
                // would put both icons in one image shared by both views.
                Bitmap backBitmap = Bitmap.createBitmap(dpHeight, dpHeight, Bitmap.Config.ARGB_8888);

                Canvas backCanvas = new Canvas(backBitmap);

                RectF rect = new RectF(0, 0, dpHeight, dpHeight);

                HGSchoolStyleKit.drawButtonWebBack(backCanvas, rect, HGSchoolStyleKit.ResizingBehavior.AspectFit, headerButtonColor);

                backButton.setImageBitmap(backBitmap);

            }


            // Spinner
            Spinner spinner = (Spinner) getView().findViewById(R.id.moduleSpinner);
            // The spinner is optional in module layouts; its background follows the same
            // precedence as the buttons, the later headerImage check replacing the brightness
            // choice.
            if (spinner != null) {
                if (PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor)) {
                    spinner.setBackgroundResource(R.drawable.spinner_background_clear_black);
                } else {
                    spinner.setBackgroundResource(R.drawable.spinner_background_clear);
                }
                if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {
                    if (MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                        spinner.setBackgroundResource(R.drawable.spinner_background_clear);
                    } else {
                        spinner.setBackgroundResource(R.drawable.spinner_background_clear_black);
                    }
                }
            }

            // The tab bar is refreshed last, after the header colours are in place.
            MySchoolDay.app.setTabBarAppearance();
        }
    }

    public void save() {
    }

    /**
     * Inner, non-static class, so it needs an enclosing FragmentModule instance; it uses
     * MySchoolDay.app as its context rather than the fragment's activity.
     */
    public class HeaderSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Same list handed to super; getView reads each label from it by position.
         */
        private ArrayList<String> items;

        public HeaderSpinnerAdapter(ArrayList<String> items) {
            super(MySchoolDay.app, R.layout.header_spinner_item, items);
            this.items = items;
        }

        /**
         * Each call inflates a new row, with black or white text chosen by the header precedence,
         * then sets the label and the semibold font; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;

            boolean useBlackText = PCoreFlexCalendar.isLightColor(MySchoolDay.app.currentSchoolProfile.appColor);
            if (MySchoolDay.app.currentSchoolProfile.headerImage.length() > 1) {
                if (!MySchoolDay.app.currentSchoolProfile.headerTextWhite) {
                    useBlackText = true;
                } else {
                    useBlackText = false;
                }
            }

            if (useBlackText) {
                v = LayoutInflater.from(MySchoolDay.app).inflate(R.layout.header_spinner_item_black, parent, false);
            } else {
                v = LayoutInflater.from(MySchoolDay.app).inflate(R.layout.header_spinner_item, parent, false);
            }

            TextView myTextView = (TextView) v.findViewById(R.id.spinner_entry);
            myTextView.setText(items.get(position));
            myTextView.setTypeface(FontCache.getFont("nunito-semibold"));

            return v;

        }

        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Drop-down rows come from ArrayAdapter's own handling with the
                // header_spinner_item layout, whose root must be a TextView for this cast; only
                // the font is changed, to nunito-medium.
                View view =  super.getDropDownView(position, convertView, parent);

                TextView myTextView = (TextView) view;

                myTextView.setTypeface(FontCache.getFont("nunito-medium"));

                return view;
        }

    }
}
