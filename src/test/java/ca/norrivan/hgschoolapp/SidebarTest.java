/*
 * Robolectric tests of the sidebar tab: its menu rows, and the popups, dialogs and intents each
 * row leads to. They also cover channel subscriptions and student ID photos. Each test calls
 * openSidebar, which launches the app, selects the first tab and keeps the activity and the
 * ModuleSidebar fragment in fields that every helper reads. Rows are tapped by title through the
 * menu's ArrayAdapter, and AppRun.settle runs after each action so queued work finishes before the
 * checks. Results are read from the HTML last loaded into a WebView, from the latest AlertDialog,
 * from the next activity the app started, or from the OneSignal tags.
 */
package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {
    /**
     * Set by openSidebar at the start of each test; the helpers read it and sidebar.
     */
    private MySchoolDay app;
    private ModuleSidebar sidebar;

    @Test
    public void sidebarShowsTheMenuWithItsIconsAndTheSocialFeedKeptForTheNextLaunch() throws Exception {
        openSidebar();
        // Each entry is the row title, a slash and the image name of its HGSidebarIcon, as rows()
        // builds them; the title "About/Feedback" has its own slash.
        assertEquals("[Mowat News/News, Notifications/Notifications, Select Channels/Calendar, Documents/Handbook,"
                + " School Handbook/Handbook, Quick Links/Links, More Links/Links, School Website/Website, School Contacts/Info,"
                + " Report Absence/Settings, Student ID/Students, Feedback/Feedback, About/Feedback/Help, Settings/Settings]", rows());
        WebView feed = sidebar.getView().findViewById(R.id.tweetStream);
        assertEquals(View.VISIBLE, feed.getVisibility());
        assertTrue(data(feed).contains("senior girls basketball team"));
        // The dark page gives its text a colour.
        assertTrue(data(feed).matches("(?s).*body \\{[^}]*[ ;]color: #[0-9a-fA-F]{3,6};.*"));

        // The next launch shows the kept feed as soon as the tab opens, before its own fetch ends.
        MySchoolDay again = AppRun.launch();
        // Only pending fragment transactions run here, without AppRun.settle, so the feed text
        // must be the copy the first launch kept.
        again.moduleTabBar.setSelectedItemId(again.moduleTabBar.getMenu().getItem(0).getItemId());
        again.getFragmentManager().executePendingTransactions();
        WebView kept = again.getFragmentManager().findFragmentByTag("HG.sidebar").getView().findViewById(R.id.tweetStream);
        assertTrue(data(kept).contains("senior girls basketball team"));
    }

    @Test
    public void aGlobalNotesRowKeepsTheNamesIconsAndActionsOfTheRowsAfterIt() throws Exception {
        // The stored menu replaces the default list with a globalnotes row titled Notes, followed
        // by a website row that has no title of its own.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("mowat_sidebarmenu", "[{\"action\":\"globalnotes\",\"title\":\"Notes\"},{\"action\":\"website\"}]").commit();
        openSidebar();
        // The website row keeps its default title, icon and action even though it follows the
        // notes row.
        assertEquals("[Notes/Handbook, School Website/Website]", rows());
        tapRow("School Website");
        assertEquals("http://www.mowat.example", nextStarted().getDataString());
    }

    @Test
    public void newsAndNotificationsShowInThePopupAndTheirFiltersNarrowThem() throws Exception {
        openSidebar();
        tapRow("Mowat News");
        WebView popup = sidebar.getView().findViewById(R.id.popupContent);
        assertEquals(View.VISIBLE, sidebar.getView().findViewById(R.id.popupLayout).getVisibility());
        assertTrue(data(popup).contains("Basketball season opener"));
        assertTrue(data(popup).contains("Winter break dates"));
        Spinner filter = sidebar.getView().findViewById(R.id.popupSpinner);
        // For news, filter item 1 hides the basketball item; for notifications, the same item adds
        // one the first view left out.
        filter.setSelection(1);
        AppRun.settle();
        assertFalse(data(popup).contains("Basketball season opener"));
        assertTrue(data(popup).contains("Winter break dates"));

        tapRow("Notifications");
        assertTrue(data(popup).contains("Early dismissal"));
        assertFalse(data(popup).contains("Practice is cancelled"));
        filter.setSelection(1);
        AppRun.settle();
        assertTrue(data(popup).contains("Practice is cancelled"));
    }

    @Test
    public void tappingAChannelSubscribesAndTappingAgainUnsubscribesWithItsTagAndCalendarEvents() throws Exception {
        openSidebar();
        tapRow("Select Channels");
        assertEquals(View.VISIBLE, sidebar.getView().findViewById(R.id.popupChannels).getVisibility());
        // The first group has an empty name and holds channels without a group.
        assertEquals("[, Arts, Clubs, Grades, Sports]", groups());
        tapChannel("Concert Band");
        assertTrue(isChecked("Concert Band"));
        // Subscribing adds a OneSignal tag made of the school prefix, a dot and the channel key.
        assertTrue(tags().has("Mowat.band"));
        // Loading channel updates puts the subscribed channel's events into the day view.
        app.channelEventsMgr.LoadUpdates();
        AppRun.settle();
        assertTrue(dayEvents().contains("Band sectionals"));

        tapChannel("Concert Band");
        assertFalse(isChecked("Concert Band"));
        assertFalse(tags().has("Mowat.band"));
        assertFalse(dayEvents().contains("Band sectionals"));
    }

    @Test
    public void privateChannelsTakeOnlyTheirCodeAndClearAllRemovesEverySubscription() throws Exception {
        openSidebar();
        tapRow("Select Channels");
        tapChannel("Robotics Club");
        // A private channel asks for its code in a dialog whose view is an EditText; another
        // channel's code is refused with a message naming this channel's key.
        enterCode("GRAD2027");
        assertEquals("Incorrect code for robotics. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(isChecked("Robotics Club"));
        enterCode("GEARS26");
        assertTrue(isChecked("Robotics Club"));

        // The add button takes a code alone and subscribes to the channel that owns that code.
        sidebar.getView().findViewById(R.id.popupChannelsAdd).performClick();
        enterCode("GRAD2027");
        assertTrue(isChecked("Grad Committee 2027"));

        sidebar.getView().findViewById(R.id.popupChannelsClear).performClick();
        // The neutral button of the confirm dialog clears every subscription and its tags.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(isChecked("Robotics Club"));
        assertFalse(isChecked("Grad Committee 2027"));
        assertFalse(tags().has("Mowat.robotics"));
    }

    @Test
    public void aSubscribedChannelTheServerNoLongerListsUnsubscribesWithoutAskingForItsCode() throws Exception {
        openSidebar();
        // Subscribing directly and then refreshing leaves "chess" subscribed without server
        // details, so its row title is the key itself.
        app.currentSchoolProfile.subscribeToChannel("chess");
        app.currentSchoolProfile.refreshAvailableChannels();
        AppRun.settle();
        tapRow("Select Channels");
        assertTrue(isChecked("chess"));
        // Unsubscribing such a channel opens no code dialog; the row is unchecked right after the
        // tap.
        tapChannel("chess");
        assertFalse(isChecked("chess"));
        assertFalse(tags().has("Mowat.chess"));

        // A listed channel whose details have not come in is shown under its key with the ungrouped ones.
        app.currentSchoolProfile.availableChannels().add("debate");
        tapRow("Select Channels");
        assertFalse(isChecked("debate"));
    }

    @Test
    public void documentsOpenABundledPdfThroughTheFileProviderAndALinkInTheBrowser() throws Exception {
        openSidebar();
        tapRow("Documents");
        // The documents dialog's view is a ListView of titles; item 0 is a bundled PDF.
        ListView docs = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Bell Schedule", docs.getAdapter().getItem(0));
        docs.performItemClick(null, 0, 0);
        Intent pdf = nextStarted();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The PDF is served from the provider's external_files root.
        assertEquals("content://ca.norrivan.hgschoolapp.provider/external_files/bellschedule.pdf", pdf.getDataString());
        // read returns -1 only at end of stream, so any other value shows the copied file has
        // content.
        assertTrue(app.getContentResolver().openInputStream(pdf.getData()).read() != -1);

        tapRow("Documents");
        ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 1, 1);
        assertEquals("https://www.mowat.example/supplies", nextStarted().getDataString());
    }

    @Test
    public void handbookAndWebsiteRowsOpenTheSchoolsPages() throws Exception {
        openSidebar();
        tapRow("School Handbook");
        assertEquals("https://downloads.vendor.example/mowat_handbook.pdf", nextStarted().getDataString());
        tapRow("School Website");
        assertEquals("http://www.mowat.example", nextStarted().getDataString());
    }

    @Test
    public void quickAndMoreLinksListSeveralLinksAndOpenALoneOneDirectly() throws Exception {
        openSidebar();
        tapRow("Quick Links");
        // With several quick links, the dialog shows them as HTML anchors in a WebView. With
        // several more links, it shows a ListView that closes once a link is chosen.
        String quickLinks = data((WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
        assertTrue(quickLinks.contains("<a href=\"https://library.mowat.example/\">"));
        assertTrue(quickLinks.contains("Cafeteria Menu"));
        tapRow("More Links");
        ListView moreLinks = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(2, moreLinks.getCount());
        assertEquals("Counselling", moreLinks.getAdapter().getItem(1));
        moreLinks.performItemClick(null, 1, 1);
        assertEquals("https://www.mowat.example/counselling", nextStarted().getDataString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // A school with one link of each kind.
        app.currentSchoolProfile.quickLinksTitleList.subList(1, 3).clear();
        app.currentSchoolProfile.quickLinksUrlList.subList(1, 3).clear();
        app.currentSchoolProfile.moreLinks.remove(1);
        // After the rebuild, the lone quick link's row takes the link's own title, Bell Times, and
        // each row opens its URL with no dialog.
        sidebar.rebuildSidebar();
        tapRow("Bell Times");
        assertEquals("https://www.mowat.example/bells", nextStarted().getDataString());
        tapRow("More Links");
        assertEquals("https://www.mowat.example/athletics", nextStarted().getDataString());
    }

    @Test
    public void contactsOfferTheAbsenceButtonAndAbsenceIsReportedByMailPhoneOrWeb() throws Exception {
        openSidebar();
        tapRow("School Contacts");
        WebView popup = sidebar.getView().findViewById(R.id.popupContent);
        assertTrue(data(popup).contains("Counselling"));
        assertTrue(data(popup).contains("didtap://absence"));
        // Calling the popup's WebViewClient directly with the didtap URL has the same effect as
        // tapping the absence button in the page.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "didtap://absence");
        // The popup is hidden when the mail intent starts.
        assertEquals(View.INVISIBLE, sidebar.getView().findViewById(R.id.popupLayout).getVisibility());
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:attendance@mowat.example", mail.getDataString());
        assertEquals("Student Absence", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // absencesEmail is read at each tap, so its form chooses the action. A plain address gives
        // a SENDTO mailto with a subject, digits with dashes give a tel URI with the dashes
        // removed, and an https link opens with ACTION_VIEW.
        app.currentSchoolProfile.absencesEmail = "604-555-0199";
        tapRow("Report Absence");
        assertEquals("tel:6045550199", nextStarted().getDataString());
        app.currentSchoolProfile.absencesEmail = "https://www.mowat.example/absence";
        tapRow("Report Absence");
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.mowat.example/absence", web.getDataString());
        // An address given as a link is opened as given.
        app.currentSchoolProfile.absencesEmail = "mailto:attendance@mowat.example";
        tapRow("Report Absence");
        assertEquals("mailto:attendance@mowat.example", nextStarted().getDataString());
        app.currentSchoolProfile.absencesEmail = "https://forms.mowat.example/Absence?id=K7xQ";
        tapRow("Report Absence");
        assertEquals("https://forms.mowat.example/Absence?id=K7xQ", nextStarted().getDataString());
    }

    @Test
    public void aboutShowsTheSchoolReleaseNotesAndAcknowledgementsAndFeedbackMailsTheApp() throws Exception {
        openSidebar();
        tapRow("About/Feedback");
        String about = data(sidebar.getView().findViewById(R.id.popupContent));
        // The about page holds school text, the app name in bold, a feedback link, release notes
        // and acknowledgements.
        assertTrue(about.contains("Winter break runs from December 21"));
        assertTrue(about.contains("The <b>Mowat Community School</b> app"));
        assertTrue(about.contains("didtap://feedback"));
        assertTrue(about.contains("<b>What's new</b>"));
        assertTrue(about.contains("Android Support Library"));

        tapRow("Feedback");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:apps@vendor.example", mail.getDataString());
        // The feedback mail's subject names both the app and the school.
        assertEquals("My School Day (Mowat Community School) app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void studentIdAsksForTheCameraOnceTakesTwoPhotosAndOpensOneInTheViewer() throws Exception {
        openSidebar();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // A camera activity is registered for the capture intent so the app finds a handler for
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tapRow("Student ID");
        // The positive button of the first Student ID dialog leads to the camera permission
        // request.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is reported back by calling the activity's callback directly with 35353 as the
        // request code and a granted result.
        app.onRequestPermissionsResult(35353, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        AppRun.settle();

        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = card.findViewById(R.id.photoList);
        // Cell 0 is filled before any photo is taken and holds a 200 px wide bitmap.
        assertEquals(200, ((BitmapDrawable) cell(grid, 0).getDrawable()).getBitmap().getWidth());
        card.findViewById(R.id.addIdButton).performClick();
        takePhoto();
        takePhoto();
        // Each takePhoto writes a 300 by 400 JPEG; the photo shows in cell 1 as a 25 by 18 bitmap.
        Bitmap second = ((BitmapDrawable) cell(grid, 1).getDrawable()).getBitmap();
        assertEquals(25, second.getWidth());
        assertEquals(18, second.getHeight());
        grid.performItemClick(null, 1, 1);
        Intent viewer = nextStarted();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        // Clicking cell 1 opens ImageViewer on the file Mowat_studentID1 in the external files
        // folder, passed as the imagepath extra.
        assertEquals(new File(app.getExternalFilesDir(null), "Mowat_studentID1").getPath(), viewer.getStringExtra("imagepath"));

        tapRow("Student ID");
        // A second tap on the row brings back a dialog holding the photo grid.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.photoList));
    }

    @Test
    public void settingsRowOpensTheSettingsScreen() throws Exception {
        openSidebar();
        tapRow("Settings");
        Intent settings = nextStarted();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // The started intent is used to build the Settings activity, whose preference list must
        // not be empty.
        Settings screen = Robolectric.buildActivity(Settings.class, settings).setup().get();
        assertTrue(screen.getListView().getAdapter().getCount() > 0);
    }

    private void openSidebar() throws Exception {
        // FileProvider caches its roots statically; they would still name an earlier test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = AppRun.launch();
        // Item 0 of the tab bar is the sidebar tab, whose fragment is then found by the tag
        // "HG.sidebar".
        app.moduleTabBar.setSelectedItemId(app.moduleTabBar.getMenu().getItem(0).getItemId());
        AppRun.settle();
        sidebar = (ModuleSidebar) app.getFragmentManager().findFragmentByTag("HG.sidebar");
    }

    private ListView menu() {
        return sidebar.getView().findViewById(R.id.sidebar_list);
    }

    private String rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu().getCount(); i++) {
            // getView with a null convertView inflates a fresh row so its icon can be read.
            View row = menu().getAdapter().getView(i, null, menu());
            rows.add(menu().getAdapter().getItem(i) + "/" + ((HGSidebarIcon) row.findViewById(R.id.lvicon)).image);
        }
        return rows.toString();
    }

    @SuppressWarnings("unchecked")
    private void tapRow(String name) throws Exception {
        // Rows are found by title through the adapter, so the tests do not depend on menu order.
        int position = ((ArrayAdapter<String>) menu().getAdapter()).getPosition(name);
        menu().performItemClick(null, position, position);
        AppRun.settle();
    }

    private Intent nextStarted() {
        // Each call takes the intent off Robolectric's queue of started activities, so consecutive
        // calls see successive launches.
        return shadowOf(app).getNextStartedActivity();
    }

    private static String data(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private ExpandableListView channelList() {
        ExpandableListView list = sidebar.getView().findViewById(R.id.popupChannelsList);
        // Every group is expanded so each child has a flat list position.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        return list;
    }

    private String groups() {
        List<Object> groups = new ArrayList<>();
        for (int g = 0; g < channelList().getExpandableListAdapter().getGroupCount(); g++) {
            groups.add(channelList().getExpandableListAdapter().getGroup(g));
        }
        return groups.toString();
    }

    /** The channel's row as the list shows it, with its flat position in the tag. */
    private CheckedTextView channelRow(String title) {
        ExpandableListView list = channelList();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // getChildView with a null convertView builds a row from the adapter's current
                // title and checked state.
                CheckedTextView row = (CheckedTextView) adapter.getChildView(g, c, false, null, list);
                if (row.getText().toString().equals(title)) {
                    // The flat position is kept in the tag for tapChannel, which must click by
                    // flat position.
                    row.setTag(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)));
                    return row;
                }
            }
        }
        throw new AssertionError("no channel " + title);
    }

    private void tapChannel(String title) throws Exception {
        CheckedTextView row = channelRow(title);
        // On an ExpandableListView, performItemClick takes the flat position, not the group and
        // child indices.
        channelList().performItemClick(row, (Integer) row.getTag(), 0);
        AppRun.settle();
    }

    private boolean isChecked(String title) {
        // The state comes from a newly built row, so it reflects the adapter's data after the last
        // tap.
        return channelRow(title).isChecked();
    }

    private void enterCode(String code) throws Exception {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppRun.settle();
    }

    private static JSONObject tags() {
        // The one-element array lets the lambda hand the tags out; the method returns null if the
        // callback has not run when getTags returns.
        JSONObject[] tags = new JSONObject[1];
        OneSignal.getTags(t -> tags[0] = t);
        return tags[0];
    }

    private static String dayEvents() {
        // This is the same fixed date the calendar checks use, read from the day info WebView's
        // last loaded HTML.
        MySchoolDay.dayView.showInfoForDate(new GregorianCalendar(2026, 11, 14));
        return data(MySchoolDay.dayView.getView().findViewById(R.id.dayInfo));
    }

    private static ImageView cell(GridView grid, int position) {
        return (ImageView) grid.getAdapter().getView(position, null, grid);
    }

    /** Answers the camera as the camera app would: a portrait photo written to the given output. */
    private void takePhoto() throws Exception {
        ShadowActivity.IntentForResult capture;
        do {
            // Started-for-result intents are skipped until the image capture one is found, since
            // other activities may have been started for a result first.
            capture = shadowOf(app).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stripping everything after the last slash leaves the provider root, so the output must
        // be a file in external_files.
        assertEquals("content://ca.norrivan.hgschoolapp.provider/external_files/", output.toString().replaceAll("[^/]*$", ""));
        // A blank 300 by 400 JPEG is written to the external files file named by the URI's last
        // segment, where the app expects the photo.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", new File(app.getExternalFilesDir(null), output.getLastPathSegment()));
        // Reporting RESULT_OK for the capture intent makes the app read the written file.
        shadowOf(app).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        AppRun.settle();
    }
}
