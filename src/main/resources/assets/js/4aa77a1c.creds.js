// The credentials table of the home page (#credentials-form): adding and removing user rows, and
// the data the form sends (app.js posts it).
$(function () {
    var form = $("#credentials-form");

    // A new row is a copy of the last one with its fields cleared.
    form.on("click", ".add-user", function () {
        var row = form.find("tr.user").last().clone();
        row.find("input").val("");
        row.find("select").val("READ");
        form.find("tbody").append(row);
    });

    // The last remaining row is cleared rather than removed, so there is always one to add from.
    form.on("click", ".remove-user", function () {
        var row = $(this).closest("tr.user");
        if (form.find("tr.user").length > 1) {
            row.remove();
        } else {
            row.find("input").val("");
        }
    });
});

// The credentials command reads users by index up to the first missing one, and an empty anonymous
// level cannot be bound. So rows without a username (the empty new-user row, or a user whose name
// was cleared) are left out, the others are numbered from 0, and an empty anonymous level is left
// out (no anonymous access).
function credentialsFormData(form) {
    var data = [{name: "_csrf_mitigation", value: form.elements["_csrf_mitigation"].value}];
    var anonymousLevel = form.elements["anonymousLevel"].value;
    if (anonymousLevel !== "") {
        data.push({name: "anonymousLevel", value: anonymousLevel});
    }
    var index = 0;
    $(form).find("tr.user").each(function () {
        if ($(this).find("[data-field=username]").val() === "") {
            return;
        }
        $(this).find("[data-field]").each(function () {
            data.push({name: $(this).attr("data-field") + "[" + index + "]", value: $(this).val()});
        });
        index++;
    });
    return $.param(data);
}
