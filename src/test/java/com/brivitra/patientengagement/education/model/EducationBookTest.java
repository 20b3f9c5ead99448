/*
 * Parses hand-built JSON with the shared test Gson into the education model. The tests check title
 * lookup, the date a title shows, the element kind taken from the depth of ElementKey, and a
 * chapter's topics, pages and progress. point, topic and chapter assemble the JSON, and names
 * reduces results to display names for comparison.
 */
package com.brivitra.patientengagement.education.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.EducationElementTypeEnum;
import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Patient education: finding a title and its date, and a book's pages gathered into topics with
 * their progress.
 */
@RunWith(RobolectricTestRunner.class)
public class EducationBookTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A point (page) of book B; key "T^P" gives it a three-part key. Status 0 is unread, 2 done. */
    private static String point(String key, int status) {
        // ElementKey prefixes the key with "B^", so key "T1^P1" gives "B^T1^P1", three parts. The
        // status is written as a string inside StatusList.
        return "{\"ElementId\":\"" + key + "\",\"DisplayName\":\"Page " + key + "\",\"ElementKey\":\"B^" + key + "\","
                + "\"StatusList\":[{\"Status\":\"" + status + "\"}]}";
    }

    private static String topic(String key, String... points) {
        // The ElementKey is the key as given, for example "B^T1", two parts. With no points the
        // children array is empty.
        return "{\"ElementId\":\"" + key + "\",\"DisplayName\":\"Topic " + key + "\",\"ElementKey\":\"" + key + "\","
                + "\"ChildEducationElements\":[" + String.join(",", points) + "]}";
    }

    private static EducationChapter chapter(String... elements) {
        // A chapter is only a ChildEducationElements array holding the given elements in order.
        return TestSession.GSON.fromJson("{\"ChildEducationElements\":[" + String.join(",", elements) + "]}", EducationChapter.class);
    }

    private static List<String> names(List<EducationElement> elements) {
        List<String> names = new ArrayList<>();
        for (EducationElement element : elements) {
            names.add(element.getDisplayName());
        }
        return names;
    }

    @Test
    public void titleIsFoundByElementIdIgnoringCase() {
        EducationTitleList titles = TestSession.GSON.fromJson(
                "{\"ChildEducationElements\":[{\"ElementId\":\"abc1\",\"DisplayName\":\"Diabetes\"},{\"ElementId\":\"XY2\",\"DisplayName\":\"Asthma\"}]}",
                EducationTitleList.class);

        // "ABC1" matches ElementId "abc1", so case is ignored; an unknown id gives null, not an
        // exception.
        assertEquals("Diabetes", titles.findTitle("ABC1").getDisplayName());
        assertNull(titles.findTitle("none"));
    }

    @Test
    public void completedTitleShowsItsCompletionDateAndAnOpenOneItsAssignedDate() {
        // Dates use the "/Date(milliseconds)/" form. The completed title must show 5000 (its
        // completion) and the open one 1000 (its assignment).
        EducationTitle done = TestSession.GSON.fromJson("{\"IsTitleComplete\":true,\"TitleAssignedAt\":\"/Date(1000)/\",\"TitleCompletedAt\":\"/Date(5000)/\"}", EducationTitle.class);
        EducationTitle open = TestSession.GSON.fromJson("{\"IsTitleComplete\":false,\"TitleAssignedAt\":\"/Date(1000)/\",\"TitleCompletedAt\":\"/Date(5000)/\"}", EducationTitle.class);

        assertEquals(5000L, done.getDisplayDate().getTime());
        assertEquals(1000L, open.getDisplayDate().getTime());
    }

    @Test
    public void elementKindFollowsTheDepthOfItsKey() {
        // Kind follows the part count of ElementKey: "B^T1" has two parts and is a Topic; point
        // "L^P2" becomes "B^L^P2", three parts and a Point; "B" alone is a Title.
        EducationChapter book = chapter(topic("B^T1", point("T1^P1", 0)), point("L^P2", 0));

        assertEquals(EducationElementTypeEnum.Topic, book.getElements().get(0).getType());
        assertEquals(EducationElementTypeEnum.Point, book.getElements().get(1).getType());
        assertEquals(EducationElementTypeEnum.Title, TestSession.GSON.fromJson("{\"ElementKey\":\"B\"}", EducationElement.class).getType());
    }

    @Test
    public void topicsDropEmptyOnesAndGatherLoosePagesLast() {
        // A loose page at the top level, a topic with one page, and a topic with none.
        EducationChapter book = chapter(point("L^LOOSE", 0), topic("B^T1", point("T1^P1", 0)), topic("B^EMPTY"));

        List<EducationElement> topics = book.getTopics(context);

        // The empty topic is dropped, and the loose page is gathered into an extra "other topics"
        // entry placed after the real topics, even though it came first.
        assertEquals(List.of("Topic B^T1", context.getString(R.string.wp_education_chapter_section_header_other_topics)), names(topics));
        assertEquals(List.of("Page L^LOOSE"), names(topics.get(1).getChildren()));
    }

    @Test
    public void pagesRunThroughTheTopicsInOrderThenTheLoosePages() {
        // Pages are listed topic by topic in their given order, and the loose page comes last
        // although it was first in the JSON.
        EducationChapter book = chapter(point("L^LOOSE", 0), topic("B^T1", point("T1^P1", 0), point("T1^P2", 0)), topic("B^T2", point("T2^P1", 0)));

        assertEquals(List.of("Page T1^P1", "Page T1^P2", "Page T2^P1", "Page L^LOOSE"), names(book.getPoints()));
    }

    @Test
    public void topicProgressIsItsShareOfDonePagesAndTheBookStartsWithAnyReadPage() {
        EducationChapter unread = chapter(topic("B^T1", point("T1^P1", 0), point("T1^P2", 0)));
        // One of two pages has status 2 (done), so the topic's progress is 1/2 = 0.5. The all-zero
        // chapter counts as not started.
        EducationChapter half = chapter(topic("B^T1", point("T1^P1", 2), point("T1^P2", 0)));

        assertFalse(unread.hasStarted());
        assertTrue(half.hasStarted());
        assertEquals(0.5f, half.getElements().get(0).getProgress(), 0.0001f);
    }
}
