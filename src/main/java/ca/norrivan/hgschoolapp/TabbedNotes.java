/*
 * Shows one class's notes as a fragment with five page icons, a title and a close button, and
 * swaps child page fragments into notes_container. The field selectedPageIcon drives it all:
 * clearSelectedIcon and highlightSelectedIcon redraw whichever icon it refers to, and
 * changeFragment maps it to the matching page and tag. Tapping an icon highlights it, saves the
 * outgoing page, hides the other pages and then shows or adds the chosen one. className and
 * blockKey are copied to the pages when the view is created, and again by refresh.
 */
package ca.norrivan.hgschoolapp;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.util.ArrayList;

public class TabbedNotes extends FragmentModule {
    /**
     * Set to this fragment in onCreateView; closeClassPopup removes the fragment through this
     * reference.
     */
    TabbedNotes instance;
    String className;
    View mView;
    ImageView selectedPageIcon;

    ImageView pageIconTodo;
    ImageView pageIconText;
    ImageView pageIconPhotos;
    ImageView pageIconInfo;
    ImageView pageIconReminder;

    /**
     * Current page; changeFragment saves it before switching away.
     */
    FragmentModule selectedPageFragment;
    /**
     * All five pages, used to hide every page that is not selected and to remove the added ones on
     * close.
     */
    ArrayList<FragmentModule> notesPageFragments;

    int appColor;
    int titleColor;
    /**
     * Any negative value means unset, and onCreateView then derives the starting page from
     * AppSettings. The codes are 0 to-dos, 1 notes, 2 photos, 3 info and 4 reminders; any other
     * value opens notes.
     */
    int preference = -99;

    String blockKey = "";

    /**
     * Replaced by new instances on every onCreateView call.
     */
    FragmentClassNotes fragmentClassNotes = new FragmentClassNotes();
    FragmentClassPhotos fragmentClassPhotos = new FragmentClassPhotos();
    FragmentClassToDos fragmentClassTodos = new FragmentClassToDos();
    FragmentClassInfo fragmentClassInfo = new FragmentClassInfo();
    FragmentClassReminders fragmentClassReminder = new FragmentClassReminders();

    /**
     * Request code that onActivityResult checks before re-rendering photos.
     */
    static final int REQUEST_TAKE_PHOTO = 101;
    ShareActionProvider mShareActionProvider;

    public TabbedNotes() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tabbed_notes, container, false);

        instance = this;

        // Each icon becomes selectedPageIcon just long enough for clearSelectedIcon to draw it
        // unselected. Afterwards selectedPageIcon is left on the reminder icon until the switch
        // below highlights the starting page.
        ImageView imageView = (ImageView) mView.findViewById(R.id.notesSelectorTodo);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notesTodo(v);
            }
        });
        this.pageIconTodo = imageView;
        this.selectedPageIcon = imageView;
        this.clearSelectedIcon();

        imageView = (ImageView) mView.findViewById(R.id.notesSelectorText);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notesText(v);
            }
        });
        this.pageIconText = imageView;
        this.selectedPageIcon = imageView;
        this.clearSelectedIcon();

        imageView = (ImageView) mView.findViewById(R.id.notesSelectorPhoto);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notesPhotos(v);
            }
        });
        this.pageIconPhotos = imageView;
        this.selectedPageIcon = imageView;
        this.clearSelectedIcon();

        imageView = (ImageView) mView.findViewById(R.id.notesSelectorInfo);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notesInfo(v);
            }
        });
        this.pageIconInfo = imageView;
        this.selectedPageIcon = imageView;
        this.clearSelectedIcon();

        imageView = (ImageView) mView.findViewById(R.id.notesSelectorReminder);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notesReminder(v);
            }
        });
        this.pageIconReminder = imageView;
        this.selectedPageIcon = imageView;
        this.clearSelectedIcon();

        ImageView closeIcon = (ImageView) this.mView.findViewById(R.id.notesCloseButton);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeClassPopup();
            }
        });
        // Screen density rounded to whole pixels per dp. For example, 2.625 rounds to 3 and gives
        // a 120 by 120 bitmap, 1.5 rounds to 2, and 0.75 rounds to 1.
        double scale = this.getResources().getDisplayMetrics().density;
        int pixels = (int) Math.round(scale);
        Bitmap closeIconBitmap = Bitmap.createBitmap(40 * pixels, 40 * pixels, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(closeIconBitmap);
        HGSchoolStyleKit.drawButtonClose(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        closeIcon.setImageBitmap(closeIconBitmap);

        // Fresh page fragments for each view, each given the class name; the reminders page also
        // receives blockKey and this fragment as its parent.
        this.fragmentClassNotes = new FragmentClassNotes();
        this.fragmentClassPhotos = new FragmentClassPhotos();
        this.fragmentClassTodos = new FragmentClassToDos();
        this.fragmentClassInfo = new FragmentClassInfo();
        this.fragmentClassReminder = new FragmentClassReminders();
        this.fragmentClassReminder.blockKey = blockKey;
        this.fragmentClassReminder.parent = this;

        this.fragmentClassInfo.className = this.className;
        this.fragmentClassNotes.className = this.className;
        this.fragmentClassPhotos.className = this.className;
        this.fragmentClassTodos.className = this.className;
        this.fragmentClassReminder.className = this.className;

        // The order here has no effect on which page opens, because selection goes by icon.
        notesPageFragments = new ArrayList<>();
        notesPageFragments.add(this.fragmentClassNotes);
        notesPageFragments.add(this.fragmentClassTodos);
        notesPageFragments.add(this.fragmentClassPhotos);
        notesPageFragments.add(this.fragmentClassInfo);
        notesPageFragments.add(this.fragmentClassReminder);

        // Gives the first changeFragment call a page to save before any page is shown.
        this.selectedPageFragment = this.fragmentClassNotes;

        TextView tv = (TextView) mView.findViewById(R.id.notesTitle);
        tv.setText(this.className);

        // Maps the info preference to a page index; for example PHOTO gives 2 and opens photos,
        // while any setting other than the three checked here leaves 0, the to-do page.
        if (preference < 0) {
            preference = 0;
            if (AppSettings.sharedSettings().infoPreference == AppSettings.InfoPreference.TODO) preference = 0;
            if (AppSettings.sharedSettings().infoPreference == AppSettings.InfoPreference.NOTES) preference = 1;
            if (AppSettings.sharedSettings().infoPreference == AppSettings.InfoPreference.PHOTO) preference = 2;
        }

        switch (this.preference) {
            case 0:
                notesTodo(mView.findViewById(R.id.notesSelectorTodo));
                break;
            case 1:
                notesText(mView.findViewById(R.id.notesSelectorText));
                break;
            case 2:
                notesPhotos(mView.findViewById(R.id.notesSelectorPhoto));
                break;
            case 3:
                notesInfo(mView.findViewById(R.id.notesSelectorInfo));
                break;
            // Passing the reminder icon to notesText still opens reminders, because both the
            // highlight and the page choice follow the view given rather than the method called.
            case 4:
                notesText(mView.findViewById(R.id.notesSelectorReminder));
                break;
            default:
                notesText(mView.findViewById(R.id.notesSelectorText));
                break;
        }

        return mView;
    }
    
    /**
     * Removes each page that was added and then this fragment itself, each in its own transaction;
     * the isAdded checks skip pages that were never shown.
     */
    public void closeClassPopup () {
        for (FragmentModule frag : this.notesPageFragments) {
            if (frag.isAdded()) {
                this.getActivity().getFragmentManager().beginTransaction().remove(frag).commit();
            }
        }
        if (this.instance.isAdded()) {
            this.getActivity().getFragmentManager().beginTransaction().remove(this.instance).commit();
        }
    }

    /**
     * Pushes the current className to four pages and blockKey to the reminders page, then updates
     * the title. getView() must be non-null here, so this only works after onCreateView.
     */
    @Override
    public void refresh() {
        this.fragmentClassInfo.className = this.className;
        this.fragmentClassNotes.className = this.className;
        this.fragmentClassPhotos.className = this.className;
        this.fragmentClassTodos.className = this.className;

        this.fragmentClassReminder.blockKey = blockKey;

        TextView tv = (TextView) this.getView().findViewById(R.id.notesTitle);
        tv.setText(this.className);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            PCoreFlexCalendar.sharedCalendar().loadTimetable();
            TextView tv = (TextView) this.getView().findViewById(R.id.notesTitle);
            tv.setText(this.className);
            this.selectedPageFragment.refresh();
        }
    }

    /**
     * Draws selectedPageIcon unselected, with a white glyph and, on API 16 and later, the plain
     * notch background. The glyph is chosen by comparing references with the five icon fields; a
     * view that matches none gets an empty bitmap.
     */
    public void clearSelectedIcon() {
        double scale = this.getResources().getDisplayMetrics().density;
        int pixels = (int) Math.round(scale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground needs API 16
            this.selectedPageIcon.setBackground(this.getActivity().getResources().getDrawable(R.drawable.tabiconnotchnone));
        }
        Bitmap pageIconBitmap = Bitmap.createBitmap(40 * pixels, 40 * pixels, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(pageIconBitmap);
        if (this.selectedPageIcon == this.pageIconTodo) {
            HGSchoolStyleKit.drawFATodo(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (this.selectedPageIcon == this.pageIconText) {
            HGSchoolStyleKit.drawFANotes(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (this.selectedPageIcon == this.pageIconPhotos) {
            HGSchoolStyleKit.drawFAPhoto(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (this.selectedPageIcon == this.pageIconInfo) {
            HGSchoolStyleKit.drawFAInfo(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        } else if (this.selectedPageIcon == this.pageIconReminder) {
            HGSchoolStyleKit.drawFAReminder(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, Color.WHITE);
        }
        this.selectedPageIcon.setImageBitmap(pageIconBitmap);
    }

    /**
     * Clears the current icon before taking v as the new one, then draws v with the highlight
     * notch and its glyph in norrivan_color. v must be an ImageView, and it gets a glyph only if
     * it is one of the five icons.
     */
    public void highlightSelectedIcon(View v) {
        this.clearSelectedIcon();
        this.selectedPageIcon = (ImageView) v;

        double scale = this.getResources().getDisplayMetrics().density;
        int pixels = (int) Math.round(scale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground needs API 16
            this.selectedPageIcon.setBackground(this.getActivity().getResources().getDrawable(R.drawable.tabiconnotchlight));
        }

        Bitmap pageIconBitmap = Bitmap.createBitmap(40 * pixels, 40 * pixels, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(pageIconBitmap);
        if (this.selectedPageIcon == this.pageIconTodo) {
            HGSchoolStyleKit.drawFATodo(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, this.getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (this.selectedPageIcon == this.pageIconText) {
            HGSchoolStyleKit.drawFANotes(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, this.getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (this.selectedPageIcon == this.pageIconPhotos) {
            HGSchoolStyleKit.drawFAPhoto(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, this.getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (this.selectedPageIcon == this.pageIconInfo) {
            HGSchoolStyleKit.drawFAInfo(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, this.getActivity().getResources().getColor(R.color.norrivan_color));
        } else if (this.selectedPageIcon == this.pageIconReminder) {
            HGSchoolStyleKit.drawFAReminder(iconCanvas, new RectF(0,0,40 * pixels,40 * pixels), HGSchoolStyleKit.ResizingBehavior.AspectFit, this.getActivity().getResources().getColor(R.color.norrivan_color));
        }
        this.selectedPageIcon.setImageBitmap(pageIconBitmap);
    }

    /**
     * All five handlers behave the same way; which page opens depends only on the view v.
     */
    public void notesTodo(View v) {
        this.highlightSelectedIcon(v);
        this.changeFragment();
    }

    public void notesText(View v) {
        this.highlightSelectedIcon(v);
        this.changeFragment();
    }

    public void notesPhotos(View v) {
        this.highlightSelectedIcon(v);
        this.changeFragment();
    }

    public void notesInfo(View v) {
        this.highlightSelectedIcon(v);
        this.changeFragment();
    }

    public void notesReminder(View v) {
        this.highlightSelectedIcon(v);
        this.changeFragment();
    }

    /**
     * Saves the outgoing page and hides the soft keyboard, then picks the new page and its tag
     * from selectedPageIcon.
     */
    private void changeFragment () {
        this.selectedPageFragment.save();
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            String tag = "";
            if (this.selectedPageIcon == this.pageIconTodo) {
                this.selectedPageFragment = this.fragmentClassTodos;
                tag = "notesTodo";
            } else if (this.selectedPageIcon == this.pageIconText) {
                this.selectedPageFragment = this.fragmentClassNotes;
                tag = "notesText";
            } else if (this.selectedPageIcon == this.pageIconPhotos) {
                this.selectedPageFragment = this.fragmentClassPhotos;
                tag = "notesPhotos";
            } else if (this.selectedPageIcon == this.pageIconInfo) {
                this.selectedPageFragment = this.fragmentClassInfo;
                tag = "notesInfo";
            } else if (this.selectedPageIcon == this.pageIconReminder) {
                this.selectedPageFragment = this.fragmentClassReminder;
                tag = "notesReminders";
            }

            FragmentManager fm = this.getFragmentManager();
            // Hides every page whose tag differs from the chosen one; pages never added have no
            // tag, so they are hidden as well.
            for (FragmentModule frag: this.notesPageFragments) {
                if (!tag.equals(frag.getTag())) {
                    fm.beginTransaction().hide(frag).commit();
                }
            }

            // A page already registered under its tag is shown and refreshed. Otherwise it is
            // added under that tag, which sends later visits down the first branch, and then
            // shown.
            if (fm.findFragmentByTag(tag) != null) {
                fm.beginTransaction().show(selectedPageFragment).commit();
                this.selectedPageFragment.refresh();
            } else {
                if (!selectedPageFragment.isAdded()) {
                    fm.beginTransaction().add(R.id.notes_container, selectedPageFragment, tag).commit();
                }
                fm.beginTransaction().show(selectedPageFragment).commit();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Forwards to the to-do page, so callers do not need to reach into the child fragment.
     */
    public void addTodo(View v) {
        this.fragmentClassTodos.addTodo(v);
    }

    public void addPhoto(View v) {
        this.fragmentClassPhotos.addPhoto(v);
    }

    /**
     * Only a successful REQUEST_TAKE_PHOTO result re-renders the photos page; every other result
     * goes to the superclass.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            this.fragmentClassPhotos.renderPhotos();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
