// The home page's forms are checked with jQuery Validate and posted with AJAX; each carries its
// CSRF token field. On success the page is reloaded to show the new state; on failure the error
// is shown above the form with errorMsg (defined by the page layout). Forms with a data-confirm
// text ask first (confirmModal, modal.js). The controller status and cache size are refreshed from
// /status and /snapshot.

// Node and controller addresses are often local or private (localhost, 10.x, 192.168.x), which the
// plugin's own url check rejects: any http(s) address is accepted here.
$.validator.methods.url = function (value, element) {
    return this.optional(element) || /^https?:\/\/\S+$/i.test(value);
};

$(function () {
    $("form.node-form").each(function () {
        $(this).validate({
            submitHandler: function (form) {
                var confirmText = $(form).attr("data-confirm");
                if (confirmText) {
                    confirmModal(confirmText, function () {
                        postForm(form);
                    });
                } else {
                    postForm(form);
                }
            }
        });
    });
    setInterval(refreshStatus, 5000);
});

function postForm(form) {
    var data = form.id === "credentials-form" ? credentialsFormData(form) : $(form).serialize();
    $.ajax({type: "POST", url: $(form).attr("action"), data: data})
        .done(function () {
            location.reload();
        })
        .fail(function (xhr) {
            errorMsg(describeError(xhr), form);
        });
}

function describeError(xhr) {
    switch (xhr.status) {
        case 0:
            return "The node could not be reached.";
        case 400:
            return "The request was refused. Please reload the page and try again.";
        case 422:
            return "The values entered were not accepted. Please check them and try again.";
        default:
            return "The change could not be saved (HTTP " + xhr.status + ").";
    }
}

function refreshStatus() {
    $.getJSON("/status", function (status) {
        $("#node-status").toggleClass("error", status.error).find(".status-message").html(status.message);
    });
    $.getJSON("/snapshot", function (snapshot) {
        $("#cache .cache-size").text(snapshot.formattedSizeSnapshot);
    });
}
